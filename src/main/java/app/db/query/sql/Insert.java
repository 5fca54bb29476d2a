/*
 * Builds an SQL INSERT statement as text. A static factory writes "INSERT [OR clause] INTO table",
 * and then the caller either calls columns and appendStatement, which append directly, or calls
 * value repeatedly, which gathers column names and values in two separate buffers. toString joins
 * those buffers into "(cols) VALUES(vals)" and renders the statement.
 */
package app.db.query.sql;

public class Insert extends SqlStatement {

  /**
   * A null clause gives "INSERT INTO t", and "REPLACE" gives "INSERT OR REPLACE INTO t".
   */
  protected static Insert createInsert(
      final CharSequence table,
      final CharSequence clause) {
    final Insert createStmt = new Insert();
    createStmt.sqlBuilder.append("INSERT");
    if (clause != null) {
      createStmt.sqlBuilder.append(" OR ").append(clause);
    }
    createStmt.sqlBuilder.append(" INTO ").append(table);
    return createStmt;
  }

  public static Insert rollbackInto(final CharSequence table) {
    return createInsert(table, "ROLLBACK");
  }

  public static Insert replaceInto(final CharSequence table) {
    return createInsert(table, "REPLACE");
  }

  public static Insert ignoreInto(final CharSequence table) {
    return createInsert(table, "IGNORE");
  }

  public static Insert abortInto(final CharSequence table) {
    return createInsert(table, "ABORT");
  }

  public static Insert failInto(final CharSequence table) {
    return createInsert(table, "FAIL");
  }

  public static Insert into(final CharSequence table) {
    return createInsert(table, null);
  }

  /**
   * Appends the statement's text after a space, so another statement's rows can follow the column
   * list.
   */
  public Insert appendStatement(final SqlStatement stmt) {
    sqlBuilder.append(' ').append(stmt);
    return this;
  }

  public Insert columns(final Object... columns) {
    sqlBuilder.append('(');
    appendColumns(columns);
    sqlBuilder.append(')');
    return this;
  }

  /**
   * List of column names.
   * Once <code>toString()</code> is called, this
   * object should be discarded.
   */
  private StringBuilder columnNames = new StringBuilder(128);

  /**
   * Holds the rendered values, in the same order as columnNames.
   */
  private StringBuilder valueList = new StringBuilder(128);

  private short valueCount;

  /**
   * Only the second and later calls add ", " to both buffers, so value("a", x).value("b", y)
   * yields the column part "a, b" with its values aligned.
   */
  public Insert value(final CharSequence column, final Object value) {
    if (++valueCount > 1) {
      columnNames.append(", ");
      valueList.append(", ");
    }
    columnNames.append(column);
    appendValue(valueList, value);
    return this;
  }

  @Override
  public String toString() {
    // The pending pair is appended only once; afterwards the buffers are dropped and the count is
    // reset, so later calls render the same text.
    if (valueCount > 0) {
      sqlBuilder.append('(').append(columnNames).append(')');
      sqlBuilder.append(" VALUES(").append(valueList).append(')');
      valueList = null;
      columnNames = null;
      valueCount = 0;
    }
    return sqlBuilder.toString();
  }

}
