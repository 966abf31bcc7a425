/*
 * Tests the easy contact widget's remote views factory. setUp registers StandInContactsProvider
 * for the contacts authority, grants contact permissions and creates the factory for widget 7.
 * Tests insert Data rows carrying the widget's mimetype, a position and a widget id, then call
 * onDataSetChanged. Each slot's name and image are read after its RemoteViews are applied as the
 * host applies them.
 */
package com.android.launcher3.widget.easycontact;

import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.WRITE_CONTACTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import com.android.launcher3.R;
import com.android.launcher3.Utilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import stubs.StandInContactsProvider;
import sun.misc.Unsafe;

@RunWith(RobolectricTestRunner.class)
public class EasyContactRemoteViewsFactoryTest {
    private static final int WIDGET_ID = 7;

    private Application mApp;
    private RemoteViewsFactory mFactory;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // The provider is registered before the factory is created, so the factory's queries reach
        // it.
        Robolectric.setupContentProvider(StandInContactsProvider.class, "com.android.contacts");
        shadowOf(mApp).grantPermissions(READ_CONTACTS, WRITE_CONTACTS);
        mFactory = createFactory(WIDGET_ID);
        mFactory.onCreate();
    }

    /** The factory the host gets from the widget's service for this widget id. */
    static RemoteViewsFactory createFactory(int appWidgetId) {
        // The service is created before onGetViewFactory is called, and the widget id travels as
        // the AppWidgetManager extra.
        return Robolectric.buildService(EasyContactWidgetService.class).create().get().onGetViewFactory(
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
    }

    /** Applies a slot's views the way the host applies collection items. */
    static View slot(RemoteViewsFactory factory, int position) {
        RemoteViews rv = factory.getViewAt(position);
        // The collection-child flag is set before apply, as hosts do for collection items.
        rv.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        Application app = RuntimeEnvironment.getApplication();
        // A FrameLayout serves as the parent for inflation.
        return rv.apply(app, new FrameLayout(app));
    }

    static String name(View slot) {
        return ((TextView) slot.findViewById(R.id.tvName)).getText().toString();
    }

    static Bitmap image(View slot) {
        // The slot's image must be a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) slot.findViewById(R.id.ivImage)).getDrawable()).getBitmap();
    }

    private void addRow(long rawContactId, int position, int appWidgetId) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Data.MIMETYPE, EasyContactDBService.EASY_CONTACT_MIMETYPE);
        // DATA1 holds the slot position and DATA2 the widget id, the same layout
        // EasyContactDBServiceTest reads back.
        values.put(Data.DATA1, position);
        values.put(Data.DATA2, appWidgetId);
        mApp.getContentResolver().insert(Data.CONTENT_URI, values);
    }

    @Test
    public void rowsFillTheirSlotsOnly() {
        long alice = StandInContactsProvider.addContact(mApp, "Alice", null)[1];
        long bob = StandInContactsProvider.addContact(mApp, "Bob", null)[1];
        // Positions -1 and 9 lie outside the nine slots 0 to 8, and the row at 5 belongs to
        // another widget, so none of them fills a slot.
        addRow(alice, -1, WIDGET_ID);
        addRow(alice, 9, WIDGET_ID);
        addRow(alice, 2, WIDGET_ID);
        // With two rows for position 2, the slot shows Bob, whose row was inserted last.
        addRow(bob, 2, WIDGET_ID);
        addRow(alice, 5, WIDGET_ID + 1);

        mFactory.onDataSetChanged();

        // The count is nine whatever rows exist, and empty slots show an empty name.
        assertEquals(9, mFactory.getCount());
        for (int i = 0; i < 9; i++) {
            assertEquals("slot " + i, i == 2 ? "Bob" : "", name(slot(mFactory, i)));
        }
    }

    @Test
    public void unchangedContactKeepsItsBitmap() {
        addRow(StandInContactsProvider.addContact(mApp, "Alice", null)[1], 0, WIDGET_ID);
        mFactory.onDataSetChanged();
        Bitmap first = image(slot(mFactory, 0));

        addRow(StandInContactsProvider.addContact(mApp, "Bob", null)[1], 1, WIDGET_ID);
        mFactory.onDataSetChanged();

        // The reload reuses the very Bitmap object for the unchanged slot 0.
        assertSame(first, image(slot(mFactory, 0)));
        assertEquals("Bob", name(slot(mFactory, 1)));
    }

    @Test
    public void tilesKeepTheirShapeBeforeOreo() throws Exception {
        Field flag = Utilities.class.getField("ATLEAST_OREO");
        boolean atLeastOreo = flag.getBoolean(null);
        // The Unsafe instance is read from its private static field.
        Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Unsafe unsafe = (Unsafe) theUnsafe.get(null);
        // The flag is static final, and this host runs one Android only: Unsafe stands it for an
        // older device.
        Object base = unsafe.staticFieldBase(flag);
        long offset = unsafe.staticFieldOffset(flag);
        // Writing through the static field base and offset changes the flag, whereas a reflective
        // set on a static final field is refused.
        unsafe.putBoolean(base, offset, false);
        try {
            // A widget id with no rows is used, so slot 0 shows the add tile.
            RemoteViewsFactory factory = createFactory(WIDGET_ID + 1);
            factory.onCreate();
            Bitmap addTile = image(slot(factory, 0));
            // The tile is probed at half its width and a quarter of its height down, where it must
            // show the photo background colour.
            assertEquals(mApp.getColor(R.color.easy_contact_photo_background_color),
                    addTile.getPixel(addTile.getWidth() / 2, addTile.getHeight() / 4));
        } finally {
            // The flag is restored even when the checks fail, so later tests see the real value.
            unsafe.putBoolean(base, offset, atLeastOreo);
        }
    }
}
