package app.db.query.sql;

/**
 * Pairs a source expression with a name and renders them as "source AS alias".
 */
public class Alias {
  private Object source;
  private CharSequence alias;

  public Alias(Object source, CharSequence alias) {
    this.source = source;
    this.alias = alias;
  }

  /**
   * Column uses only this name, not the source, when it qualifies a column.
   */
  public CharSequence getAlias() {
    return alias;
  }

  @Override
  public String toString() {
    return String.format("%s AS %s", source, alias);
  }
}
