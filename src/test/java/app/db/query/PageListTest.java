/*
 * Checks how PageList derives the page count and hasNext from page number, page size and total
 * count, with and without a page's items.
 */
package app.db.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class PageListTest {

	@Test
	public void pagesAreCountedFromTheTotalsAndEndOnTheLast() {
		PageList<String> second = new PageList<>(List.of("k", "l", "m", "n", "o", "p", "q", "r", "s", "t"), 2, 10, 25);
		// 25 items at 10 per page round up to 3 pages; page 2 is therefore not the last.
		assertEquals(3, second.getTotalPages());
		assertEquals(10, second.size());
		assertTrue(second.hasNext());
		PageList<String> last = new PageList<>(3, 10, 25);
		assertEquals(3, last.getTotalPages());
		assertFalse(last.hasNext());
		assertEquals(0, last.size());
		assertEquals(2, new PageList<String>().paginate(1, 10, 20).getTotalPages());
		// A single item still makes one page; 10 items at 10 per page make page 1 the last, so
		// hasNext is false.
		assertEquals(1, new PageList<String>().paginate(1, 10, 1).getTotalPages());
		assertFalse(new PageList<String>().paginate(1, 10, 10).hasNext());
	}
}
