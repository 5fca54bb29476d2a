/*
 * Declares a one-method contract that turns a value of type T into an Object.
 */
package app.db.query;

public interface Converter<T> {
  Object convert(T value);
}
