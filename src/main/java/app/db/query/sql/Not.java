package app.db.query.sql;

/**
 * Prefixes the EXISTS text built by the parent constructor, giving "NOT EXISTS (stmt)".
 */
public class Not extends Exists {

  public Not(final SqlStatement stmt) {
    super(stmt);
    sql = String.format("NOT %s", sql);
  }
  
}
