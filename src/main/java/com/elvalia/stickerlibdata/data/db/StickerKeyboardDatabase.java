/*
 * Creates and opens the SQLite file of the sticker keyboard at schema version 1. On first creation
 * it adds a single collections table, keyed by an integer id.
 */
package com.elvalia.stickerlibdata.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The sticker keyboard's database: one table of the keyboard's sticker collections. */
public class StickerKeyboardDatabase extends SQLiteOpenHelper {

    public static final String COLLECTIONS = "sticker_collections";

    public StickerKeyboardDatabase(Context context) {
        super(context, "sticker_keyboard.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Holds only an integer primary key and a text name, so any other collection data has to
        // live elsewhere.
        db.execSQL("CREATE TABLE " + COLLECTIONS + " (id INTEGER PRIMARY KEY, name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
