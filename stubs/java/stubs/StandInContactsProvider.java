// Stands in for the phone's contacts provider (com.android.contacts): raw contacts, contacts and data rows in SQLite.
package stubs;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;

/**
 * Supports what the easy-contact widget asks of the contacts provider: data rows (insert, delete,
 * query joined to their contact), raw contacts by contact id, and a contact's photo. A contact has
 * no high-resolution photo here, so Contacts.openContactPhotoInputStream(.., true) falls back to
 * the thumbnail row, as it does on a phone.
 */
public class StandInContactsProvider extends ContentProvider {
    private static final int DATA = 1;
    private static final int RAW_CONTACTS = 2;
    private static final int CONTACT_PHOTO = 3;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/" + Contacts.Photo.CONTENT_DIRECTORY, CONTACT_PHOTO);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // In memory: every provider instance starts empty.
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT,"
                        + " photo_thumb_uri TEXT, contact_last_updated_timestamp INTEGER, photo BLOB)");
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER)");
                // TEXT like the real data columns, so values written as numbers match "=?" args.
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER,"
                        + " mimetype TEXT, data1 TEXT, data2 TEXT)");
                db.execSQL("CREATE VIEW view_data AS SELECT data._id AS _id, contact_id, raw_contact_id,"
                        + " display_name, mimetype, data1, data2, photo_thumb_uri, contact_last_updated_timestamp"
                        + " FROM data JOIN raw_contacts ON raw_contacts._id = raw_contact_id"
                        + " JOIN contacts ON contacts._id = contact_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** Adds a contact with one raw contact and an optional photo; returns {contactId, rawContactId}. */
    public static long[] addContact(Context context, String name, byte[] photo) {
        ContentProviderClient client = context.getContentResolver()
                .acquireContentProviderClient(ContactsContract.AUTHORITY);
        StandInContactsProvider provider = (StandInContactsProvider) client.getLocalContentProvider();
        client.close();
        SQLiteDatabase db = provider.mHelper.getWritableDatabase();

        ContentValues contact = new ContentValues();
        contact.put(Contacts.DISPLAY_NAME, name);
        contact.put(Contacts.CONTACT_LAST_UPDATED_TIMESTAMP, System.currentTimeMillis());
        contact.put("photo", photo);
        long contactId = db.insertOrThrow("contacts", null, contact);
        if (photo != null) {
            ContentValues thumbnail = new ContentValues();
            thumbnail.put(Contacts.PHOTO_THUMBNAIL_URI, Uri.withAppendedPath(
                    ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId),
                    Contacts.Photo.CONTENT_DIRECTORY).toString());
            db.update("contacts", thumbnail, "_id = ?", new String[] {String.valueOf(contactId)});
        }

        ContentValues rawContact = new ContentValues();
        rawContact.put(ContactsContract.RawContacts.CONTACT_ID, contactId);
        long rawContactId = db.insertOrThrow("raw_contacts", null, rawContact);
        provider.notifyContactsChanged();
        return new long[] {contactId, rawContactId};
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        switch (MATCHER.match(uri)) {
            case DATA:
                // Row order is insertion order unless asked otherwise.
                return db.query("view_data", projection, selection, selectionArgs, null, null,
                        sortOrder == null ? "_id" : sortOrder);
            case RAW_CONTACTS:
                return db.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case CONTACT_PHOTO:
                return db.rawQuery("SELECT photo AS " + Contacts.Photo.PHOTO
                        + " FROM contacts WHERE _id = ? AND photo IS NOT NULL",
                        new String[] {uri.getPathSegments().get(1)});
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkData(uri);
        // Unlike the phone's contacts provider, which rejects a data row without a mimetype or raw
        // contact id, this stub stores the values exactly as given.
        long id = mHelper.getWritableDatabase().insertOrThrow("data", null, values);
        notifyContactsChanged();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        checkData(uri);
        int count = mHelper.getWritableDatabase().delete("data", selection, selectionArgs);
        notifyContactsChanged();
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The phone's contacts provider accepts updates to data rows; this stub rejects every
        // update.
        throw new UnsupportedOperationException("Unsupported URI: " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // The phone's contacts provider reports MIME types for its URIs; this stub returns null
        // for all of them.
        return null;
    }

    private static void checkData(Uri uri) {
        if (MATCHER.match(uri) != DATA) {
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    private void notifyContactsChanged() {
        getContext().getContentResolver().notifyChange(Contacts.CONTENT_URI, null);
    }
}
