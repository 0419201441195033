// Stand-in for AsyncStorage's "next" storage (an npm source that needs the real React Native runtime
// and Room): the key-value store JS's AsyncStorage reads, a SQLite table.
package com.reactnativecommunity.asyncstorage.next

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class StorageModule private constructor() {
    companion object {
        private var instance: StorageSupplier? = null

        /** The app's one store (a new application, as each Robolectric test has, gets its own). */
        @JvmStatic
        @Synchronized
        fun getStorageInstance(ctx: Context): StorageSupplier {
            val app = ctx.applicationContext ?: ctx
            instance?.takeIf { it.context === app }?.let { return it }
            instance?.close()
            return StorageSupplier(app).also { instance = it }
        }
    }
}

/**
 * The AsyncStorage table: one row a key.
 */
class StorageSupplier(val context: Context) : SQLiteOpenHelper(context, "AsyncStorage", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE Storage (key TEXT PRIMARY KEY NOT NULL, value TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /** Writes each entry, replacing the value of a key that is already there. */
    suspend fun setValues(entries: List<Entry>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            for (entry in entries) {
                val row = ContentValues()
                row.put("key", entry.key)
                row.put("value", entry.value)
                db.insertWithOnConflict("Storage", null, row, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

}
