package app.db.query.sql;

/**
 * Base of the statement builders: collects the SQL text in sqlBuilder and renders values as SQLite
 * literals.
 */
public class SqlStatement {

  /**
   * 128 is only the initial capacity; the builder grows as needed.
   */
  protected StringBuilder sqlBuilder = new StringBuilder(128);

  /**
   * Goes through appendTarget, so a subclass that overrides appendTarget changes what FROM
   * renders.
   */
  public SqlStatement from(final Object table) {
    return appendTarget(table);
  }

  public SqlStatement where(final CharSequence column) {
    sqlBuilder.append(" WHERE ").append(column);
    return this;
  }

  /**
   * 11 renders as " < 11" and "x" as " < 'x'".
   */
  public SqlStatement lessThan(final Object value) {
    appendValue(sqlBuilder.append(" < "), value);
    return this;
  }

  protected SqlStatement appendTarget(final Object table) {
    sqlBuilder.append(" FROM ").append(table);
    return this;
  }

  /**
   * Comma-separated with no trailing comma. An empty array appends nothing.
   */
  protected void appendColumns(final Object... columns) {
    for (int index = 0; index < columns.length; index++) {
      if (index > 0)
        sqlBuilder.append(", ");
      sqlBuilder.append(columns[index]);
    }
  }

  /**
   * Text is quoted with embedded quotes doubled; numbers, expressions, functions, fragments and
   * statements go in as their text, and null as NULL.
   */
  protected static void appendValue(final StringBuilder builder, final Object value) {
    if (value == null) {
      builder.append("NULL");
    } else if (value instanceof Number || value instanceof RawExpression
        || value instanceof SqlFunction || value instanceof SqlFragment
        || value instanceof SqlStatement) {
      builder.append(value);
    } else {
      // it's becomes 'it''s', which SQLite reads back as it's.
      builder.append('\'').append(value.toString().replace("'", "''")).append('\'');
    }
  }

  /**
   * Renders the " = value" pair of a SET clause, e.g. " = 'x'".
   */
  protected void appendValue(final Object value) {
    appendValue(sqlBuilder.append(" = "), value);
  }

  @Override
  public String toString() {
    return sqlBuilder.toString();
  }

}
