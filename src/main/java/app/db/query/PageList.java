/*
 * Holds one page of results as an ArrayList together with the numbers that describe its place in a
 * larger result set. The constructors fill the list and call paginate, which stores the page
 * number, page size and item total and derives the page count from them. The setters change a
 * single field and never recompute the others.
 */
package app.db.query;

import java.util.ArrayList;
import java.util.List;

public class PageList<T> extends ArrayList<T> {

    private int totalPages;
    private int totalItems;
    private int pageSize;
    private int pageNo;

    public PageList() {
    }

    public PageList(int size) {
        super(size);
    }

    public PageList(int pageNo, int itemsOnPage, int totalItems) {
        this(0);
        paginate(pageNo, itemsOnPage, totalItems);
    }

    /**
     * The given list's elements are copied in after the paging numbers are set.
     */
    public PageList(List<T> list, int pageNo, int pageSize, int totalItems) {
        paginate(pageNo, pageSize, totalItems);
        this.addAll(list);
    }

    public PageList<T> paginate(int pageNo, int pageSize, int totalItems) {
        this.pageNo = pageNo;
        this.pageSize = pageSize;
        this.totalItems = totalItems;
        // Ceiling division: 25 items with pageSize 10 gives 24 / 10 + 1 = 3 pages; 0 items gives
        // -1 / 10 + 1 = 1, because Java division truncates toward zero; a pageSize of 0 throws
        // ArithmeticException.
        this.totalPages = (totalItems - 1) / pageSize + 1;
        return this;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public int getTotalItems() {
        return totalItems;
    }

    public void setTotalItems(int totalItems) {
        this.totalItems = totalItems;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    /**
     * True while pageNo is below totalPages, so with 3 pages, page 2 has a next page and page 3
     * does not.
     */
    public boolean hasNext() {
        if (pageNo < totalPages) return true;
        return false;
    }
}
