package com.fenberen.fenberenGTV.leanback.globalsearch;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;

import com.syrelia.json.Token;
import com.fenberen.fenberenGTV.leanback.rcmnd.RecommendationItem;
import com.fenberen.utils.Logging;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

@SuppressLint("InlinedApi")
public class SearchSuggestionsDb {
    private final static String TAG = "SearchSuggestionsDb";
    private static final String DATABASE_NAME = "Search_suggestions_database";
    private static final String FTS_VIRTUAL_TABLE = "Search_suggestions_table";
    private static final int DATABASE_VERSION = 1;
    private static final String DIVIDER_SLASH = "/";
    public static final int CARD_HEIGHT = 176;
    private static final int CARD_WIDTH = 313;

    // SharedPrefs tags and refresh time interval:
    public static final String SHARED_PREFS_TAG_IS_SEARCH_DB_CREATED = "shared_prefs_tag_is_search_db_created";
    public static final String SHARED_PREFS_TAG_IS_SEARCH_DB_FILLED = "shared_prefs_tag_is_search_db_filled";
    public static final String SHARED_PREFS_TAG_SEARCH_DB_UPDATE_TIME = "shared_prefs_tag_search_db_update_time";
    /**
     * 72 * 60 * 60 * 1000 = 259,200,000 ms, which still fits in an int before widening to long.
     */
    public static final long DB_UPDATE_INTERVAL_MILLIS = 72 * 60 * 60 * 1000; //this is 72 hours converted to millis

    private static final HashMap<String, String> COLUMN_MAP = buildColumnMap();
    private static final String SQL_STATEMENT_ROWID_AS = "rowid AS ";
    private static final String SQL_STATEMENT_DROP_TABLE_IF_EXISTS = "DROP TABLE IF EXISTS ";
    private static final String SQL_STATEMENT_MATCH = " MATCH ?";
    /**
     * Shared by all threads with no synchronization. It is set by the loader thread and read by
     * getInstance and the helper constructor to avoid two loads filling the same table.
     */
    private static boolean isDbCurrentlyLoading = false;

    // custom values keys - SearchManager keys are overkill:
    private static final String DATA_TYPE_VIDEO = "video/mp4";
    public static final String KEY_NAME = SearchManager.SUGGEST_COLUMN_TEXT_1;
    public static final String KEY_DESCRIPTION = SearchManager.SUGGEST_COLUMN_TEXT_2;
    public static final String KEY_ICON = SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE;
    public static final String KEY_DATA_TYPE = SearchManager.SUGGEST_COLUMN_CONTENT_TYPE;
    public static final String KEY_VIDEO_WIDTH = SearchManager.SUGGEST_COLUMN_VIDEO_WIDTH;
    public static final String KEY_VIDEO_HEIGHT = SearchManager.SUGGEST_COLUMN_VIDEO_HEIGHT;
    public static final String KEY_PRODUCTION_YEAR = SearchManager.SUGGEST_COLUMN_PRODUCTION_YEAR;
    public static final String KEY_ACTION = SearchManager.SUGGEST_COLUMN_INTENT_ACTION;
    /**
     * Only these columns reach the search UI. The video width, height, year and data type are
     * stored but are not projected here.
     */
    public static String[] COLUMNS_USED_FOR_SEARCHING_RESULT_CARDS = {BaseColumns._ID,
            KEY_NAME, KEY_DESCRIPTION, KEY_ICON, KEY_ACTION};

    private final ConcertDatabaseOpenHelper mDatabaseOpenHelper;
    private static boolean IS_CLASS_LEVEL_LOGGING_ON;

    private static SearchSuggestionsDb mInstance = null;

    private SearchSuggestionsDb(Context context, Token token) {
        mDatabaseOpenHelper = new ConcertDatabaseOpenHelper(context, token);
    }

    private static HashMap<String, String> buildColumnMap() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(KEY_NAME, KEY_NAME);
        map.put(KEY_DESCRIPTION, KEY_DESCRIPTION);
        map.put(KEY_ICON, KEY_ICON);
        map.put(KEY_DATA_TYPE, KEY_DATA_TYPE);
        map.put(KEY_VIDEO_WIDTH, KEY_VIDEO_WIDTH);
        map.put(KEY_VIDEO_HEIGHT, KEY_VIDEO_HEIGHT);
        map.put(KEY_PRODUCTION_YEAR, KEY_PRODUCTION_YEAR);
        map.put(KEY_ACTION, KEY_ACTION);
        // An FTS3 table has no _id column, so rowid is aliased to every id column the search
        // framework asks for.
        map.put(BaseColumns._ID, SQL_STATEMENT_ROWID_AS + BaseColumns._ID);
        map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
                SQL_STATEMENT_ROWID_AS + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
        map.put(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID,
                SQL_STATEMENT_ROWID_AS + SearchManager.SUGGEST_COLUMN_SHORTCUT_ID);
        return map;
    }

    /**
     * Returns Singleton instance of this DB helper class.
     * Use this to get an instance of this DB helper class, because this class is Singleton.
     *
     * @param context Context of the application, i.e. Activity
     * @param token   Token of the user
     * @return Returns single instance of this DB helper class.
     */
    public synchronized static SearchSuggestionsDb getInstance(Context context, Token token) {
        logMessage(TAG + "getInstance :: db needs update:" + isDbUpdateRequired(context), 3);
        // A new instance, and with it a new open helper that may start a reload, is made when the
        // data is older than the interval and no load is in progress.
        if (mInstance == null || isDbUpdateRequired(context)) {
            logMessage(TAG + "getInstance :: NEW SearchSuggestionsDb instance created!", 3);
            mInstance = new SearchSuggestionsDb(context, token);
        }

        logMessage(TAG + "getInstance :: instance:" + mInstance, 3);
        return mInstance;
    }

    /**
     * Return status of a flag in SharedPrefs
     *
     * @param key     key = flags key in SharedPrefs
     * @param context Context of the application, i.e. Activity
     * @return current status of the flag
     */
    public static boolean getSharedPrefsDbFlag(String key, Context context) {
        boolean status;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        status = prefs.getBoolean(key, false);
        logMessage("getSharedPrefsDbFlag():" + key + ":" + status, 3);

        return status;
    }

    /**
     * Sets the status of the flag of sharedPrefs
     *
     * @param key     Key for flag in sharedPrefs
     * @param status  Status of the flag in sharedPrefs
     * @param context Context of this application
     */
    public static void setSharedPrefsDbFlag(String key, boolean status, Context context) {
        logMessage("setSharedPrefsDBFlag():" + key + ", value:" + status, 3);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(key, status);
        editor.commit();
    }

    public static long getSharedPrefsDbUpdateTime(Context context) {
        long lastDbUpdateTimeMillis;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        lastDbUpdateTimeMillis = prefs.getLong(SHARED_PREFS_TAG_SEARCH_DB_UPDATE_TIME, 0);
        logMessage("getSharedPrefsDbUpdateTime() - " + lastDbUpdateTimeMillis, 3);

        return lastDbUpdateTimeMillis;
    }

    public static void setSharedPrefsDbUpdateTime(long lastDbUpdateTimeMillis, Context context) {
        logMessage("setSharedPrefsDbUpdateTime() - " + lastDbUpdateTimeMillis, 3);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong(SHARED_PREFS_TAG_SEARCH_DB_UPDATE_TIME, lastDbUpdateTimeMillis);
        editor.commit();
    }

    public static boolean isDbFilled(Context context) {
        boolean isFilled = SearchSuggestionsDb.getSharedPrefsDbFlag(SHARED_PREFS_TAG_IS_SEARCH_DB_FILLED, context);
        logMessage("Db is " + ((isFilled) ? "filled." : "still not filled."), 3);
        return isFilled;
    }

    public static boolean isDbUpToDate(Context context) {
        // A missing update time reads as 0, so a database that was never filled always counts as
        // out of date.
        boolean isUpToDate = !((System.currentTimeMillis() - getSharedPrefsDbUpdateTime(context)) > DB_UPDATE_INTERVAL_MILLIS);
        if (!isUpToDate) {
            logMessage("DB needs update.", 3);
        }
        return isUpToDate;
    }

    private static boolean isDbUpdateRequired(Context context) {
        return !isDbUpToDate(context) && !isDbLoading();
    }

    public static boolean isDbLoading() {
        return isDbCurrentlyLoading;
    }

    private static void logMessage(String message, int logLevelNeeded) {
        if (IS_CLASS_LEVEL_LOGGING_ON) {
            Logging.logInfoIfEnabled(TAG, message, logLevelNeeded);
        }
    }

    /**
     * Performs a database query.
     *
     * @param selection     The selection clause
     * @param selectionArgs Selection arguments for "?" components in the selection
     * @param columns       The columns to return
     * @return A Cursor over all rows matching the query
     */
    private Cursor query(String selection, String[] selectionArgs, String[] columns) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(FTS_VIRTUAL_TABLE);
        builder.setProjectionMap(COLUMN_MAP);

        SQLiteDatabase db2 = mDatabaseOpenHelper.getReadableDatabase();

        Cursor cursor = null;
        try {
            // The projection map means only keys present in COLUMN_MAP can be requested; an
            // unknown column makes the builder throw.
            cursor = new PaginatedCursor(builder.query(db2, columns, selection, selectionArgs, null, null, null));
        } catch (CursorIndexOutOfBoundsException e) {
            logMessage(e.getClass().getSimpleName(), 3);
        }

        if (cursor == null) {
            return null;
        } else if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        return cursor;
    }

    /**
     * Returns Cursor over all words that match the given query
     *
     * @param query   The string to search for
     * @param columns The columns to include, if null then all are included
     * @return Cursor over all words that match, or null if none found.
     */
    public Cursor getWordMatch(String query, String[] columns) {
        String selection = KEY_NAME + SQL_STATEMENT_MATCH;
        // The trailing "*" turns the FTS MATCH into a prefix search. For example, "bea" matches
        // titles with a word starting with "bea".
        String[] selectionArgs = new String[]{query + "*"};
        return query(selection, selectionArgs, columns);
    }


    /**
     * This creates/opens the database.
     */
    private static class ConcertDatabaseOpenHelper extends SQLiteOpenHelper {

        private final Context mHelperContext;
        private SQLiteDatabase mDatabase;
        private Token token;
        final String subtag = "ConcertDatabaseOpenHelper :: ";

        /**
         * Create FTS3 virtual table and index it on text column.
         * NOTE: fts3 does not support UNIQUE, NOT NULL, DEFAULT or foreign key constraints
         */
        private static final String FTS_TABLE_CREATE =
                "CREATE VIRTUAL TABLE " + FTS_VIRTUAL_TABLE +
                        " USING fts3 (" +
                        KEY_NAME + ", " +
                        KEY_DESCRIPTION + "," +
                        KEY_ICON + "," +
                        KEY_DATA_TYPE + "," +
                        KEY_VIDEO_WIDTH + "," +
                        KEY_VIDEO_HEIGHT + "," +
                        KEY_PRODUCTION_YEAR + "," +
                        KEY_ACTION + ");";

        ConcertDatabaseOpenHelper(Context context, Token token) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mHelperContext = context;
            this.token = token;
            // Opening the writable database here runs onCreate or onUpgrade first if needed, so
            // the flag checks below see the state after any table creation.
            this.mDatabase = getWritableDatabase();

            logMessage(subtag + "constructor", 3);

            // While the created flag is unset, a load, if needed, was already started from
            // onCreate during getWritableDatabase above.
            if (!getSharedPrefsDbFlag(SHARED_PREFS_TAG_IS_SEARCH_DB_CREATED, mHelperContext)) {
                // Db is not created yet, onCreate() will be called. Loading will start in onCreate()
            } else {
                if (!isDbFilled(mHelperContext)) {
                    logMessage(subtag + "constructor - DB created but not filled. Is Db currently loading: " + isDbLoading(), 3);
                    // Without a token nothing can be downloaded; a later helper with one fills it.
                    if (!isDbLoading() && token != null) {
                        //If we are calling this while it is already loading, two parallel threads
                        //would fill the same DB and reach the point of not being able to write
                        //the new, updated entries.
                        logMessage(subtag + "constructor - DB created, not filled and not loading. Start filling it...", 3);
                        loadDatabase();
                    }
                } else if (!isDbUpToDate(mHelperContext)) {
                    logMessage(subtag + "constructor - DB needs update. Updating...", 3);
                    // Passing the same version twice calls onUpgrade directly as a refresh: the
                    // table is dropped, recreated and loaded again.
                    onUpgrade(mDatabase, DATABASE_VERSION, DATABASE_VERSION);
                } else {
                    //Db is filled and up to date, everything is OK.
                }
            }
        }

        /**
         * Starts a thread to load the database table with words
         */
        private void loadDatabase() {
            new Thread(new Runnable() {
                public void run() {
                    loadSearchSuggestionItems();
                }
            }).start();
        }

        private void loadSearchSuggestionItems() {
            logMessage(subtag + "Loading search suggestions list started.", 3);
            // The flag is raised only on the worker thread, so a second caller arriving just after
            // start() may still see it as false.
            isDbCurrentlyLoading = true;
            List<RecommendationItem> searchSuggestionItems = null;

            {
                searchSuggestionItems = SearchSuggestionsDownloader.getSearchSuggestions(mHelperContext, token);
            }

            // The created flag is set even when the download fails. A later start then tries
            // loadDatabase instead of relying on onCreate.
            setSharedPrefsDbFlag(SHARED_PREFS_TAG_IS_SEARCH_DB_CREATED, true, mHelperContext);

            if (searchSuggestionItems != null) {
                for (int i = 0; i < searchSuggestionItems.size(); i++) {
                    long insertId;
                    insertId = addConcert(searchSuggestionItems.get(i));
                    logMessage(subtag + "Adding search suggestion item " + i + ((insertId < 0) ? " FAILED!" : " success"), 3);
                }

                // The fill flag and update time are written only after a successful download, even
                // if some inserts failed (negative insertId).
                setSharedPrefsDbFlag(SHARED_PREFS_TAG_IS_SEARCH_DB_FILLED, true, mHelperContext);
                setSharedPrefsDbUpdateTime(System.currentTimeMillis(), mHelperContext);

                searchSuggestionItems.clear();
                // The shared database handle is closed after filling. Queries use
                // getReadableDatabase, which reopens it.
                mDatabase.close();
            }

            // This flag is also cleared when the download returns null, so a later getInstance or
            // constructor can retry.
            isDbCurrentlyLoading = false;
        }

        public long addConcert(RecommendationItem concert) {
            ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_NAME, concert.getTitle());
            initialValues.put(KEY_DESCRIPTION, concert.getDescription());
            initialValues.put(KEY_ICON, concert.getCardImageUrl());
            initialValues.put(KEY_DATA_TYPE, DATA_TYPE_VIDEO);
            initialValues.put(KEY_VIDEO_WIDTH, CARD_WIDTH);
            initialValues.put(KEY_VIDEO_HEIGHT, CARD_HEIGHT);
            initialValues.put(KEY_PRODUCTION_YEAR, concert.getDate());
            // save content id of this item, and let it handle it when user clicks on search result card
            initialValues.put(KEY_ACTION, Intent.ACTION_SEARCH + DIVIDER_SLASH + concert.getId());
            return mDatabase.insert(FTS_VIRTUAL_TABLE, null, initialValues);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            logMessage(subtag + "creating DB.", 3);
            mDatabase = db;
            mDatabase.execSQL(FTS_TABLE_CREATE);
            // Without a token nothing can be downloaded. The table exists and is marked created,
            // so a later helper with a token finds it unfilled and loads it.
            if (token == null) {
                setSharedPrefsDbFlag(SHARED_PREFS_TAG_IS_SEARCH_DB_CREATED, true, mHelperContext);
                return;
            }
            loadDatabase();
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            logMessage(subtag + "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data", 5);
            // Dropping the table removes every suggestion. The fill flag stays true until the
            // reload in onCreate finishes.
            db.execSQL(SQL_STATEMENT_DROP_TABLE_IF_EXISTS + FTS_VIRTUAL_TABLE);
            onCreate(db);
        }
    }
}
