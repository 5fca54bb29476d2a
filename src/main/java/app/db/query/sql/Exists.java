package app.db.query.sql;

/**
 * Wraps a statement's rendered SQL as "EXISTS (stmt)".
 */
public class Exists extends SqlFragment {

  public Exists(final SqlStatement stmt) {
    sql = String.format("EXISTS (%s)", stmt);
  }

}
