/*
 * Builds SQLite function-call expressions as text. Each factory formats its argument's toString
 * into a call such as "max(x)" and wraps the result, and toString returns it unchanged.
 * Select.selectCount passes countAll as the column to select. Because the argument is formatted
 * with %s, a Column or Alias can be passed as well as a plain name.
 */
package app.db.query.sql;

public class SqlFunction {

  /**
   * The complete call text, fixed when the object is built.
   */
  private String expression;

  public SqlFunction(final String expression) {
    this.expression = expression;
  }

  public static SqlFunction countAll() {
    return new SqlFunction("count(*)");
  }

  /**
   * For example, max2(new Column("t", "c")) gives "max(t.c)"; a null argument gives "max(null)".
   */
  public static SqlFunction max2(final Object column) {
    return new SqlFunction(String.format("max(%s)", column));
  }

  public static SqlFunction min2(final Object column) {
    return new SqlFunction(String.format("min(%s)", column));
  }

  public static SqlFunction avg2(final Object column) {
    return new SqlFunction(String.format("avg(%s)", column));
  }

  public static SqlFunction sum2(final Object column) {
    return new SqlFunction(String.format("sum(%s)", column));
  }

  public static SqlFunction abs2(final Object column) {
    return new SqlFunction(String.format("abs(%s)", column));
  }

  public static SqlFunction upper2(final Object column) {
    return new SqlFunction(String.format("upper(%s)", column));
  }

  public static SqlFunction lower2(final Object column) {
    return new SqlFunction(String.format("lower(%s)", column));
  }

  public static SqlFunction length2(final Object column) {
    return new SqlFunction(String.format("length(%s)", column));
  }

  /**
   * Takes no argument, so the text is always the constant "last_insert_rowid()".
   */
  public static SqlFunction lastInsertRowId() {
    return new SqlFunction("last_insert_rowid()");
  }

  public static SqlFunction sqliteVersion() {
    return new SqlFunction("sqlite_version()");
  }

  public static SqlFunction random2() {
    return new SqlFunction("random()");
  }

  /**
   * Returns the expression text, so an instance can be passed wherever a column's string form is
   * used.
   */
  @Override
  public String toString() {
    return expression;
  }
  
}
