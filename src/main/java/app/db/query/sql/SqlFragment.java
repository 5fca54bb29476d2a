package app.db.query.sql;

/**
 * Base for pieces of SQL whose text subclass constructors build into sql.
 */
public abstract class SqlFragment {
  
  protected String sql;
  
  @Override
  public String toString() {
    return sql;
  }
  
}
