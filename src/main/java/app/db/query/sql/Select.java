package app.db.query.sql;

/**
 * <pre>
 * select-stmt ::=
 *   SELECT ( DISTINCT | ALL )? result-column ( , result-column )*
 *     ( FROM join-source )?
 *     ( WHERE expr )?
 *     ( GROUP BY expr ( , expr )* ( HAVING expr )? )?
 *     ( ORDER BY ordering-term ( , ordering-term )* )?
 *     ( LIMIT expr ( OFFSET expr )? )?
 * </pre>
 */
public class Select extends SqlStatement {

  /**
   * With no columns this selects *, as columns() handles that case.
   */
  public static SqlStatement select(final Object... columns) {
    final Select queryStmt = new Select();
    queryStmt.sqlBuilder.append("SELECT");
    return queryStmt.columns(columns);
  }

  public static SqlStatement selectDistinct(final Object... columns) {
    final Select queryStmt = new Select();
    queryStmt.sqlBuilder.append("SELECT DISTINCT");
    return queryStmt.columns(columns);
  }

  // Without columns every column is selected
  public SqlStatement columns(final Object... columns) {
    sqlBuilder.append(' ');
    // Null and empty arrays both fall back to *.
    if (columns == null || columns.length <= 0) {
      sqlBuilder.append('*');
    }
    else {
      appendColumns(columns);
    }
    return this;
  }

  public static SqlStatement selectCount() {
    return select(SqlFunction.countAll());
  }

  /**
   * A true distinct gives UNION, which removes duplicate rows; false gives UNION ALL, which keeps
   * them. An empty array leaves the statement text empty.
   */
  public static SqlStatement union(final boolean distinct,
      final SqlStatement... subQueries) {
    final Select stmt = new Select();
    // Build the union
    final String unionOperator = (distinct) ? " UNION " : " UNION ALL ";
    for (int index = 0; index < subQueries.length; index++) {
      if (index > 0)
        stmt.sqlBuilder.append(unionOperator);
      stmt.sqlBuilder.append(subQueries[index]);
    }
    return stmt;
  }

}
