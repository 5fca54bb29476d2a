package app.db.query.sql;

/**
 * Renders any object's string form inside parentheses.
 */
public class Parenthesized extends SqlFragment {
  
  public Parenthesized(final Object object) {
    sql = String.format("(%s)", object);
  }
  
}
