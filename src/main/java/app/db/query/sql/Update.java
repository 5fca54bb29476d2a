package app.db.query.sql;

/**
 * <pre>
 * update-stmt ::=
 *   UPDATE ( OR ( ROLLBACK | ABORT | REPLACE | FAIL | IGNORE ) )?
 *     qualified-table-name
 *     SET update-assignment ( , update-assignment )*
 *     ( WHERE expr )?
 * 
 * qualified-table-name ::=
 *   ( database-name . )? table-name ( INDEXED BY index-name )?
 * <i># SQLite Extension</i>
 * update-assignment ::=
 *   column-name = expr ( , column-name = expr )*
 * </pre>
 */
public class Update extends SqlStatement {

  /**
   * Number of <code>SET</code> statements.
   */
  private short assignmentCount;

  /**
   * A null clause gives plain UPDATE, otherwise UPDATE OR clause, e.g. UPDATE OR REPLACE t SET.
   */
  protected static Update createUpdate(
      final CharSequence table,
      final CharSequence clause) {
    final Update updateStmt = new Update();
    updateStmt.sqlBuilder.append("UPDATE");
    if (clause != null) {
      updateStmt.sqlBuilder.append(" OR ").append(clause);
    }
    updateStmt.sqlBuilder.append(' ').append(table)
      .append(" SET");
    return updateStmt;
  }

  public static Update rollbackUpdate(final CharSequence table) {
    return createUpdate(table, "ROLLBACK");
  }

  public static Update replaceUpdate(final CharSequence table) {
    return createUpdate(table, "REPLACE");
  }

  public static Update ignoreUpdate(final CharSequence table) {
    return createUpdate(table, "IGNORE");
  }

  public static Update abortUpdate(final CharSequence table) {
    return createUpdate(table, "ABORT");
  }

  public static Update failUpdate(final CharSequence table) {
    return createUpdate(table, "FAIL");
  }

  public static Update update(final CharSequence table) {
    return createUpdate(table, null);
  }

  /**
   * The comma goes only before the second and later assignments; a short counter wraps past 32767
   * calls.
   */
  public Update set(final CharSequence column, final Object value) {
    if (++assignmentCount > 1)
      sqlBuilder.append(',');
    sqlBuilder.append(' ').append(column);
    appendValue(value);
    return this;
  }

}
