/*
 * Names the favorites table, its columns and two stored values; LauncherDbHelper creates the table
 * from these names and ModelWriter writes rows keyed by them.
 */
package com.android.launcher3;

/**
 * The launcher's database: the favorites table holds every item of the home screen.
 */
public class LauncherSettings {

    public static final class Favorites {

        public static final String TABLE_NAME = "favorites";

        public static final String _ID = "_id";
        public static final String TITLE = "title";
        public static final String INTENT = "intent";
        public static final String CONTAINER = "container";
        public static final String SCREEN = "screen";
        public static final String CELLX = "cellX";
        public static final String CELLY = "cellY";
        public static final String SPANX = "spanX";
        public static final String SPANY = "spanY";
        public static final String ITEM_TYPE = "itemType";
        /**
         * Holds the user's serial number from UserManagerCompat, not a UserHandle.
         */
        public static final String PROFILE_ID = "profileId";

        /**
         * Container value for items placed on the desktop pages.
         */
        public static final int CONTAINER_DESKTOP = -100;

        public static final int ITEM_TYPE_APPLICATION = 0;
    }
}
