package app.db.query.sql;

/**
 * A column qualified with a table name or an alias.
 */
public class Column extends SqlFragment {

  /**
   * Renders as qualifier.column, e.g. t.name.
   */
  private static final String FORMAT = "%s.%s";

  public Column(final Alias alias, final CharSequence column) {
    // Uses only the alias name, not the "source AS alias" form.
    sql = String.format(FORMAT, alias.getAlias(), column);
  }

  /**
   * <code>table</code> names can be an alias or the actual name.
   */
  public Column(final String table, final CharSequence column) {
    sql = String.format(FORMAT, table, column);
  }

}
