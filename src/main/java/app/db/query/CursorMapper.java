package app.db.query;

import android.database.Cursor;

/**
 * Declares a one-method contract that builds a T from an Android Cursor.
 */
public interface CursorMapper<T> {
  T map(Cursor cursor);
}
