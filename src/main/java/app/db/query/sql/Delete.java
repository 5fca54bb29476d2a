package app.db.query.sql;

/**
 * <pre>
 * delete-stmt ::=
 *   DELETE FROM qualified-table-name ( WHERE expr )?
 * </pre>
 */
public class Delete extends SqlStatement {

  /**
   * Returns the general statement type, so further clauses come from SqlStatement.
   */
  public static SqlStatement from(final CharSequence table) {
    final Delete deleteStmt = new Delete();
    deleteStmt.sqlBuilder.append("DELETE");
    return deleteStmt.appendTarget(table);
  }

}
