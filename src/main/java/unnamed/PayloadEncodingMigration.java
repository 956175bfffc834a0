/*
 * Schema migration step that adds a TEXT column named payload_encoding to the events table;
 * existing rows get NULL in it.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;

import com.google.android.datatransport.runtime.scheduling.persistence.SchemaManager;

/** Adds the payload_encoding column to the events table. */
public final class PayloadEncodingMigration implements SchemaManager.Migration {

  public static final PayloadEncodingMigration INSTANCE = new PayloadEncodingMigration();

  @Override
  public final void upgrade(SQLiteDatabase db) {
    // Running it a second time fails, because SQLite rejects a duplicate column name.
    db.execSQL("ALTER TABLE events ADD COLUMN payload_encoding TEXT");
  }
}
