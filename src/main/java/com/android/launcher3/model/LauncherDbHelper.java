/*
 * Opens launcher.db at schema version 1 and, on first creation, builds the favorites table from
 * the column names in LauncherSettings.Favorites.
 */
package com.android.launcher3.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.launcher3.LauncherSettings.Favorites;

/**
 * The launcher's database.
 */
public class LauncherDbHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "launcher.db";

    public LauncherDbHelper(Context context) {
        // A null cursor factory means SQLite's default cursors.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id as INTEGER PRIMARY KEY aliases the rowid, and it is the key that ModelWriter's
        // replace-on-conflict inserts match on.
        db.execSQL("CREATE TABLE " + Favorites.TABLE_NAME + " ("
                + Favorites._ID + " INTEGER PRIMARY KEY, "
                + Favorites.TITLE + " TEXT, "
                + Favorites.INTENT + " TEXT, "
                + Favorites.CONTAINER + " INTEGER, "
                + Favorites.SCREEN + " INTEGER, "
                + Favorites.CELLX + " INTEGER, "
                + Favorites.CELLY + " INTEGER, "
                + Favorites.SPANX + " INTEGER, "
                + Favorites.SPANY + " INTEGER, "
                + Favorites.ITEM_TYPE + " INTEGER, "
                + Favorites.PROFILE_ID + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
