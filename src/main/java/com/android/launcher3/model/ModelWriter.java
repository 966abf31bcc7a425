/*
 * Turns ItemInfo objects into favorites rows on the calling thread and writes them on the model's
 * worker thread, all rows of one call in a single transaction. moveItemsInDatabase first rewrites
 * the items' container and screen, then goes through the same path.
 */
package com.android.launcher3.model;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.android.launcher3.ItemInfo;
import com.android.launcher3.LauncherModel;
import com.android.launcher3.LauncherSettings.Favorites;
import com.android.launcher3.compat.UserManagerCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes items to the launcher's database, in order, on the model's worker thread.
 */
public class ModelWriter {

    private final LauncherDbHelper mDbHelper;
    private final UserManagerCompat mUserManager;
    /**
     * One looper runs posted writes one at a time, in posting order.
     */
    private final Handler mWorker = new Handler(LauncherModel.getWorkerLooper());

    public ModelWriter(LauncherDbHelper dbHelper, UserManagerCompat userManager) {
        mDbHelper = dbHelper;
        mUserManager = userManager;
    }

    public void moveItemsInDatabase(List<? extends ItemInfo> items, long container, long screenId) {
        for (ItemInfo item : items) {
            // The items themselves are changed, so in-memory state matches the rows written.
            item.container = container;
            item.screenId = screenId;
        }
        updateItemsInDatabase(items);
    }

    /**
     * Writes each item's whole row, adding the rows of new items.
     */
    public void updateItemsInDatabase(List<? extends ItemInfo> items) {
        // Values are copied now, so later changes to the items do not alter a write already
        // queued.
        final ArrayList<ContentValues> rows = new ArrayList<>();
        for (ItemInfo item : items) {
            ContentValues values = new ContentValues();
            values.put(Favorites._ID, item.id);
            values.put(Favorites.TITLE, item.title == null ? null : item.title.toString());
            values.put(Favorites.INTENT, item.intent == null ? null : item.intent.toUri(0));
            values.put(Favorites.CONTAINER, item.container);
            values.put(Favorites.SCREEN, item.screenId);
            values.put(Favorites.CELLX, item.cellX);
            values.put(Favorites.CELLY, item.cellY);
            values.put(Favorites.SPANX, item.spanX);
            values.put(Favorites.SPANY, item.spanY);
            values.put(Favorites.ITEM_TYPE, item.itemType);
            values.put(Favorites.PROFILE_ID, mUserManager.getSerialNumberForUser(item.user));
            rows.add(values);
        }
        mWorker.post(() -> {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                for (ContentValues values : rows) {
                    // REPLACE deletes any row with the same _id and inserts this one, so an
                    // existing item's row is fully overwritten and a new id adds a row.
                    db.insertWithOnConflict(Favorites.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
                db.setTransactionSuccessful();
            } finally {
                // Without setTransactionSuccessful, as when an insert throws, this rolls back
                // every row of the batch.
                db.endTransaction();
            }
        });
    }
}
