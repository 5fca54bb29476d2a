package app.db.query.sql;

/**
 * Holds SQL text that toString returns exactly as given.
 */
public class RawExpression {

  private String text;
  
  public RawExpression(final String text) {
    this.text = text;
  }
  
  /**
   * A static shorthand for the constructor.
   */
  public static RawExpression of(final String text) {
    return new RawExpression(text);
  }

  @Override
  public String toString() {
    return text;
  }
  
}
