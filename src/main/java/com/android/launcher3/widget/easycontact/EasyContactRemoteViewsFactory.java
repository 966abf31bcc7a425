/*
 * Supplies the nine slot views of a contact collection widget. onCreate creates empty slots,
 * scales one tile outline to the photo size and draws the shared add and person icons. Each
 * onDataSetChanged registers or drops a contacts observer depending on permission, then reloads
 * slot assignments from contact Data rows tagged with a custom MIME type and this widget id, and
 * syncs the edit button state. getViewAt then turns each slot into a RemoteViews with a photo, an
 * initial letter or the add icon, plus a fill-in intent whose action depends on edit mode.
 * mWidgetItems, mIconShapePath and reqSize are shared by all of these steps.
 */
package com.android.launcher3.widget.easycontact;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.android.launcher3.R;
import com.android.launcher3.Utilities;

import java.io.IOException;
import java.io.InputStream;

class EasyContactRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private static final String TAG = EasyContactRemoteViewsFactory.class.getSimpleName();
    /**
     * getCount returns this fixed count, and loadData drops Data rows whose position falls outside
     * 0 to 8.
     */
    private static final int SLOT_COUNT = 9;
    /**
     * Indexed by slot position; each entry is either an empty item (contactId -1) or a contact.
     * onDestroy sets the array to null.
     */
    private EasyContactWidgetItem[] mWidgetItems = new EasyContactWidgetItem[SLOT_COUNT];
    private Context mContext;
    private int mAppWidgetId;
    /**
     * Refreshed from the per-widget preference on each onDataSetChanged; when true, contact slots
     * show the remove icon and a tap on them becomes a remove action.
     */
    private boolean mEnableEdit = false;
    /**
     * Non-null only while registered, which lets onDataSetChanged register or unregister as the
     * contacts permission changes.
     */
    private ContentObserver mContentObserver = null;
    /**
     * After onCreate this holds the tile outline in bitmap pixels, inset 10 px inside a reqSize
     * square; every tile is filled, bordered or masked with it.
     */
    private Path mIconShapePath = new Path();
    private Bitmap mIconAddContact;
    private Bitmap mIconContact;
    /**
     * Side length in pixels of every tile bitmap built here.
     */
    private int reqSize;
    private final int mBorderStroke;


    public EasyContactRemoteViewsFactory(final Context context, final Intent intent) {
        Log.d(TAG, "EasyContactRemoteViewsFactory");
        mContext = context;
        // Becomes INVALID_APPWIDGET_ID when the intent carries no widget id.
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        mBorderStroke = context.getResources().getDimensionPixelSize(R.dimen.easy_contact_border_stroke);

    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate: " + mAppWidgetId);

        // Fills every slot so that none is null before the first load.
        for (int i = 0; i < SLOT_COUNT; i++) {
            mWidgetItems[i] = new EasyContactWidgetItem();
        }

        // Without the permission no observer is registered here; onDataSetChanged registers one
        // later if the permission is granted.
        if (PermissionUtils.hasContactPermissions(mContext)) {
            registerContentObserver();
        }

        // On Oreo and later the tile shape is the adaptive icon mask; before it, a circle in the
        // mask's 100x100 units, like the oval that the wrapper drawable gives there.
        if (Utilities.ATLEAST_OREO) {
            AdaptiveIconDrawable icon = (AdaptiveIconDrawable) mContext
                    .getDrawable(R.drawable.adaptive_icon_drawable_wrapper).mutate();
            mIconShapePath = icon.getIconMask();

        } else {
            mIconShapePath.addCircle(50f, 50f, 50f, Path.Direction.CW);
        }
        reqSize = mContext.getResources().getDimensionPixelSize(R.dimen.easy_contact_photo_size);
        RectF iconShapeRectF = new RectF();
        mIconShapePath.computeBounds(iconShapeRectF, true);
        Matrix iconShapeScaleMatrix = new Matrix();
        iconShapeScaleMatrix.reset();
        // Scales the shape bounds to reqSize - 20 on each axis, then shifts by 10, leaving a 10 px
        // margin on every side for the border stroke. Example: the pre-Oreo circle has right =
        // bottom = 100, so with reqSize 120 the scale is 1 and the circle spans 10 to 110.
        iconShapeScaleMatrix.setScale((reqSize - 20) * 1.0f / iconShapeRectF.right, (reqSize - 20) * 1.0f / iconShapeRectF.bottom);
        iconShapeScaleMatrix.postTranslate(10.0f, 10.0f);

        mIconShapePath.transform(iconShapeScaleMatrix);

        // Both icons are drawn once and reused for every slot that needs them.
        mIconAddContact = createIconContact(R.drawable.ic_add_contact);
        mIconContact = createIconContact(R.drawable.ic_easy_mode_person);
    }

    private void registerContentObserver() {
        // The handler on the main looper makes onChange run on the main thread.
        mContentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                Log.d(TAG, "onChange: " + selfChange);
                // Ignores changes that the observer caused itself; otherwise asks the host to
                // refresh the collection, which leads to onDataSetChanged.
                if (!selfChange) {
                    AppWidgetManager.getInstance(mContext).notifyAppWidgetViewDataChanged(new int[]{mAppWidgetId}, R.id.collectionView);
                }
            }
        };
        Uri uri = ContactsContract.Contacts.CONTENT_URI.buildUpon().appendEncodedPath("#").build();
        // Passing true also delivers changes made to URIs below this one.
        mContext.getContentResolver().registerContentObserver(uri, true, mContentObserver);
    }

    @Override
    public void onDestroy() {
        mWidgetItems = null;
        // Clears the stored edit toggle so the widget starts out of edit mode the next time it is
        // built.
        PreferenceUtils.setToggleEdit(mAppWidgetId, false);
        if (mContentObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mContentObserver);
        }
    }

    @Override
    public int getCount() {
        return SLOT_COUNT;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        Log.d(TAG, "getViewAt position = " + position);
        // The host asks only for positions below getCount, so the index stays within the array.
        final EasyContactWidgetItem item = mWidgetItems[position];

        final RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.easy_contact_widget_item);

        // Empty slots show no name; a contact with an empty name shows the unknown text instead.
        if (item.isContactItem()) {
            rv.setTextViewText(R.id.tvName, TextUtils.isEmpty(mWidgetItems[position].name) ?
                    mContext.getString(R.string.easy_contact_unknown_text) : mWidgetItems[position].name);
        } else {
            rv.setTextViewText(R.id.tvName, "");
        }

        // loadData gives contact items a photo or letter tile. An item without a bitmap falls back
        // here to a letter tile for a contact or the add icon for an empty slot.
        if (item.bitmap != null) {
            rv.setImageViewBitmap(R.id.ivImage, item.bitmap);
        } else {
            if (item.isContactItem()) {
                rv.setImageViewBitmap(R.id.ivImage, textAsBitmap(item.name,
                        mContext.getResources().getDimensionPixelSize(R.dimen.easy_contact_photo_text_size), Color.WHITE));
            } else {
                rv.setImageViewBitmap(R.id.ivImage, mIconAddContact);
            }
        }

        Bundle extras = new Bundle();
        // Identifies the slot, the contact and the widget for whoever handles the tap; for an
        // empty slot the three ids stay -1.
        extras.putInt(EasyContactWidgetProvider.EXTRA_ITEM, position);
        extras.putLong(EasyContactWidgetProvider.EXTRA_ID, item.id);
        extras.putLong(EasyContactWidgetProvider.EXTRA_RAW_CONTACT_ID, item.rawContactId);
        extras.putLong(EasyContactWidgetProvider.EXTRA_CONTACT_ID, item.contactId);
        extras.putInt(EasyContactWidgetProvider.EXTRA_APP_WIDGET_ID, mAppWidgetId);

        final Intent fillInIntent = new Intent();

        fillInIntent.putExtras(extras);
        // In edit mode a tap on a contact removes it; an empty slot keeps the normal click action
        // even in edit mode.
        if (item.isContactItem() && mEnableEdit) {
            rv.setViewVisibility(R.id.ivRemove, View.VISIBLE);
            fillInIntent.setAction(EasyContactWidgetProvider.REMOVE_ACTION);
        } else {
            rv.setViewVisibility(R.id.ivRemove, View.GONE);
            fillInIntent.setAction(EasyContactWidgetProvider.ITEM_CLICK_ACTION);
        }
        // The host merges this fill-in intent into the collection's pending intent template.
        rv.setOnClickFillInIntent(R.id.itemContainer, fillInIntent);

        return rv;
    }

    /**
     * Draws a shared icon tile: first the filled shape, then the white border, then the drawable
     * centred at its intrinsic size.
     */
    private Bitmap createIconContact(@DrawableRes int id) {

        Drawable drawable = ContextCompat.getDrawable(mContext, id);
        Bitmap bmp = Bitmap.createBitmap(reqSize, reqSize, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bmp);

        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        drawable.setBounds(0, 0, width, height);
        drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(mContext.getColor(R.color.easy_contact_photo_background_color));
        paint.setAntiAlias(true);

        Paint border = new Paint();
        border.setAntiAlias(true);
        border.setStrokeCap(Paint.Cap.ROUND);
        border.setStyle(Paint.Style.STROKE);
        border.setColor(Color.WHITE);
        border.setStrokeWidth(mBorderStroke);

        // The fill comes first so the border stroke is painted over the shape's edge.
        canvas.drawPath(mIconShapePath, paint);
        canvas.drawPath(mIconShapePath, border);

        canvas.save();
        // Centres the drawable. Example: reqSize 120 and a 48 px drawable give an offset of 36 on
        // each axis.
        canvas.translate((reqSize - width) * 1.0f / 2, (reqSize - height) * 1.0f / 2);
        drawable.draw(canvas);
        canvas.restore();

        return bmp;
    }

    /**
     * Draws the first character of the name on a tile, or returns the shared person icon, not a
     * copy.
     */
    private Bitmap textAsBitmap(String text, float textSize, int textColor) {
        // Takes the person icon when the first char is in Unicode category C. Example: a name
        // starting with an emoji begins with a high surrogate, category Cs, so the replace leaves
        // an empty string.
        if (!TextUtils.isEmpty(text) && String.valueOf(text.charAt(0))
                .replaceAll("\\p{C}", "").length() == 0) {
            return mIconContact;
        }
        if (TextUtils.isEmpty(text)) {
            // A null or empty name uses the letter from the string resource.
            text = mContext.getString(R.string.easy_contact_unknown_first_char);
        } else {
            text = String.valueOf(text.charAt(0));
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        Typeface typeFace = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
        paint.setTypeface(typeFace);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.LEFT);

        Paint background = new Paint();
        background.setStyle(Paint.Style.FILL);
        background.setColor(mContext.getColor(R.color.easy_contact_photo_background_color));
        background.setAntiAlias(true);

        Paint border = new Paint();
        border.setAntiAlias(true);
        border.setStrokeCap(Paint.Cap.ROUND);
        border.setStyle(Paint.Style.STROKE);
        border.setColor(Color.WHITE);
        border.setStrokeWidth(mBorderStroke);

        // The advance width centres the letter horizontally. The baseline sits at (reqSize + glyph
        // height) / 2, so with reqSize 120 and a 40 px glyph it lands at 80 and the glyph spans
        // about 40 to 80.
        int width = (int) (paint.measureText(text));
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        Bitmap image = Bitmap.createBitmap(reqSize, reqSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);


        canvas.drawPath(mIconShapePath, background);
        canvas.drawPath(mIconShapePath, border);
        canvas.drawText(text, (reqSize - width) * 1.0f / 2, (reqSize + bounds.height()) * 1.f / 2, paint);
        return image;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // The slot index serves as the id, which stays stable because the slot count is fixed.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onDataSetChanged() {
        Log.d(TAG, "onDataSetChanged");

        // Checks the permission on every refresh so the observer follows grants and revocations.
        if (mContentObserver == null && PermissionUtils.hasContactPermissions(mContext)) {
            registerContentObserver();
        } else if (mContentObserver != null && !PermissionUtils.hasContactPermissions(mContext)) {
            mContext.getContentResolver().unregisterContentObserver(mContentObserver);
            mContentObserver = null;
        }

        loadData(mAppWidgetId);

        // Read after loadData so it reflects the stored toggle for this refresh.
        mEnableEdit = PreferenceUtils.isToggleEdit(mAppWidgetId);

        // The edit button is shown only while at least one slot holds a contact.
        boolean hasContactItem = false;
        for (EasyContactWidgetItem item : mWidgetItems) {
            if (item != null && item.isContactItem()) {
                hasContactItem = true;
                break;
            }
        }

        // Writes and broadcasts only when the stored state must change, so refreshes that change
        // nothing send no broadcast. Losing the last contact also turns edit mode off.
        if (!hasContactItem) {
            if (PreferenceUtils.isShowEditButton(mContext, mAppWidgetId)) {
                PreferenceUtils.setShowEditButton(mContext, mAppWidgetId, false);
                PreferenceUtils.setToggleEdit(mAppWidgetId, false);
                mEnableEdit = false;
                updateEditButton();
            }
        } else if (!PreferenceUtils.isShowEditButton(mContext, mAppWidgetId)) {
            PreferenceUtils.setShowEditButton(mContext, mAppWidgetId, true);
            updateEditButton();
        }

    }

    /**
     * Requests a data refresh for the edit view and sends ACTION_APPWIDGET_UPDATE for this widget
     * id only, addressed explicitly to EasyContactWidgetProvider.
     */
    private void updateEditButton() {
        Log.d(TAG, "updateEditButton");
        final AppWidgetManager awm = AppWidgetManager.getInstance(mContext);
        int[] appWidgetIds = {mAppWidgetId};

        final Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

        awm.notifyAppWidgetViewDataChanged(mAppWidgetId, R.id.tvEdit);
        intent.setComponent(new ComponentName(mContext, EasyContactWidgetProvider.class));
        mContext.sendBroadcast(intent);
    }

    private void loadData(int appWidgetId) {

        if (PermissionUtils.hasContactPermissions(mContext)) {
            Cursor cursor = null;
            // Runs the query under this process's identity rather than the binder caller's; the
            // identity is restored after the cursor loop.
            final long origId = Binder.clearCallingIdentity();

            final EasyContactWidgetItem[] newWidgetItems = new EasyContactWidgetItem[SLOT_COUNT];

            // Selects Data rows with the widget's custom MIME type whose DATA2 equals this widget
            // id; DATA1 of each row holds the slot position.
            cursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    new String[]{
                            ContactsContract.CommonDataKinds.Phone._ID,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                            ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.Data.DATA1,
                            ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
                            ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP
                    },
                    ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.DATA2 + "=?",
                    new String[]{
                            EasyContactDBService.EASY_CONTACT_MIMETYPE,
                            String.valueOf(appWidgetId)
                    }, null
            );

            while (cursor != null && cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                long rawContactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID));
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                int position = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.DATA1));
                String photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));
                long lastUpdateTimestamp = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP));

                EasyContactWidgetItem item = new EasyContactWidgetItem();
                item.position = position;
                item.id = id;
                item.name = name;
                item.rawContactId = rawContactId;
                item.contactId = contactId;
                item.photoUri = photoUri;
                item.lastUpdateTimestamp = lastUpdateTimestamp;

                // Positions outside the slot range are skipped; if two rows share a position, the
                // later row wins.
                if ((item.position >= 0) && (item.position < SLOT_COUNT)) {
                    newWidgetItems[item.position] = item;
                }
            }

            Binder.restoreCallingIdentity(origId);
            if (cursor != null) {
                cursor.close();
            }

            // Merges new rows into the slots. Missing rows reset a slot to empty. An existing
            // contact is kept unless its last-updated timestamp differs, so its cached bitmap
            // survives. Example: cached timestamp 500 and row timestamp 500 keep the old item; a
            // row timestamp of 620 replaces it, with bitmap null, and it is reloaded below.
            for (int i = 0; i < mWidgetItems.length; i++) {
                if (newWidgetItems[i] == null) {
                    mWidgetItems[i] = new EasyContactWidgetItem();
                } else {
                    if (mWidgetItems[i] == null || !mWidgetItems[i].isContactItem()) {
                        mWidgetItems[i] = newWidgetItems[i];
                    } else {
                        if(mWidgetItems[i].lastUpdateTimestamp != newWidgetItems[i].lastUpdateTimestamp){
                            mWidgetItems[i] = newWidgetItems[i];
                        }
                    }
                }
            }

            // load photo
            for (EasyContactWidgetItem item : mWidgetItems) {
                // Only items without a bitmap are loaded, so the photo work runs once per new or
                // changed contact.
                if (item != null && item.isContactItem() && item.bitmap == null) {
                    item.bitmap = getContactPhoto(item);
                }
            }
        } else {
            // Without the permission, slots keep what they already held and only null entries are
            // filled.
            for (int i = 0; i < mWidgetItems.length; i++) {
                if (mWidgetItems[i] == null) {
                    mWidgetItems[i] = new EasyContactWidgetItem();
                }
            }
        }
    }

    /**
     * Tries the contact photo, scaled to a reqSize square and cut to the tile shape; a letter tile
     * is used when the URI is empty or nothing decodes.
     */
    private Bitmap getContactPhoto(final EasyContactWidgetItem item) {
        Bitmap photo = null;

        if (item.hasPhoto()) {

            Bitmap temp = null;
            // true asks for the high-resolution photo when the contact has one.
            try (InputStream photoStream = ContactsContract.Contacts.openContactPhotoInputStream(
                    mContext.getContentResolver(),
                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, item.contactId),
                    true)) {
                temp = BitmapFactory.decodeStream(photoStream, null, new BitmapFactory.Options());
            } catch (IOException ignored) {
                // Only closing the stream throws here; a photo already decoded is kept.
            }
            if (temp != null) {
                // The scaling ignores aspect ratio: a 300x200 photo is stretched to a reqSize
                // square.
                photo = getCroppedBitmap(Bitmap.createScaledBitmap(temp, reqSize, reqSize, false));
            }
        }

        if (photo == null) {
            photo = textAsBitmap(item.name,
                    mContext.getResources().getDimensionPixelSize(R.dimen.easy_contact_photo_text_size),
                    Color.WHITE);
        }

        return photo;
    }

    /**
     * Returns the smaller of the two whole-number size ratios, or 1 if either is 0. Example:
     * 800x600 against 100x100 gives 8 and 6, so the result is 6.
     */
    private int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int width = options.outWidth / reqWidth;
        final int height = options.outHeight / reqHeight;
        if (width == 0 || height == 0) {
            return 1;
        }
        return height < width ? height : width;
    }

    /**
     * Fills the tile shape, then draws the photo with SRC_IN, which keeps photo pixels only where
     * the shape is opaque.
     */
    private Bitmap getCroppedBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Only the alpha of this colour shows in the output; SRC_IN keeps the photo's own colours.
        int color = 0xff424242;
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setAntiAlias(true);

        RectF rectF = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        canvas.drawPath(mIconShapePath, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rectF, paint);

        return output;
    }
}
