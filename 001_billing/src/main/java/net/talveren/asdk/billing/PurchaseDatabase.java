/*
 * Keeps in-app purchase records in a local SQLite file with two tables: order rows keyed by an
 * order id, and JSON/signature rows keyed by an autoincrement id that each order row points to
 * through its jsonId column. A caller stores the JSON first with insertJSON, gets the new row id
 * back, and passes that id to insertOrder; queryJSONRow follows the same link in reverse. The
 * constructor opens one writable handle that every method shares until close, and all public
 * methods are synchronized on the instance. The *_INDEX constants are positions in the column
 * arrays, and those arrays are the projection used by the order queries, so cursor reads by index
 * land on the intended column.
 */
package net.talveren.asdk.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;

public class PurchaseDatabase {

    private static final String TAG = "PurchaseDatabase";

    private static final String DATABASE_NAME = "purchase.db";
    private static final int DATABASE_VERSION = 1;

    private static final String PURCHASE_ORDER_HISTORY_TABLE_NAME = "orderHistory";
    private static final String PURCHASE_JSON_HISTORY_TABLE_NAME = "jsonHistory";

    /**
     * Projection for order queries; each *_INDEX constant below is a position in this array and so
     * also a column position in cursors from queryOrderHitoryItem.
     */
    public static final String ORDER_HISTORY_COLUMNS[] = {
        "_id",
        "productId",
        "productName",
        "state",
        "purchaseTime",
        "jsonId"
    };
    public static final int ORDER_ID_INDEX = 0;
    public static final int PRODUCT_ID_INDEX = 1;
    public static final int PRODUCT_NAME_INDEX = 2;
    public static final int STATE_INDEX = 3;
    public static final int PURCHASE_TIME_INDEX = 4;
    public static final int ORDER_JSON_ID_INDEX = 5;

    /**
     * Projection for JSON rows; columnStringOf turns it into the SELECT list of queryJSONRow, so
     * the indexes below match that cursor too.
     */
    public static final String JSON_HISTORY_COLUMNS[] = {
        "jsonId",
        "json",
        "signature"
    };
    public static final int JSON_ID_INDEX = 0;
    public static final int JSON_INDEX = 1;
    public static final int SIGNATURE_INDEX = 2;

    private Context mContext;
    private SQLiteDatabase mDb;
    private DatabaseHelper mDatabaseHelper;

    /**
     * Opening the writable database here creates the file and runs DatabaseHelper.onCreate on
     * first use, so every method after construction can assume both tables exist.
     */
    public PurchaseDatabase(Context context) {
        mContext = context;
        mDatabaseHelper = new DatabaseHelper(context);
        mDb = mDatabaseHelper.getWritableDatabase();
    }

    /**
     * Closing the helper closes the shared handle, so the instance must not be used afterwards;
     * callers in this document open, use and close it within one method.
     */
    public synchronized void close() {
        mDatabaseHelper.close();
    }

    public synchronized void insertOrder(String orderId, String productId, String productName,
                                         String state, long purchaseTime, long jsonId) {
        ContentValues values = new ContentValues();
        values.put(ORDER_HISTORY_COLUMNS[ORDER_ID_INDEX], orderId);
        values.put(ORDER_HISTORY_COLUMNS[PRODUCT_ID_INDEX], productId);
        values.put(ORDER_HISTORY_COLUMNS[PRODUCT_NAME_INDEX], productName);
        values.put(ORDER_HISTORY_COLUMNS[STATE_INDEX], state);
        values.put(ORDER_HISTORY_COLUMNS[PURCHASE_TIME_INDEX], purchaseTime);
        values.put(ORDER_HISTORY_COLUMNS[ORDER_JSON_ID_INDEX], jsonId);

        // replace() is INSERT OR REPLACE: because _id is the primary key, a second insert with the
        // same orderId overwrites the whole row instead of failing; a failure returns -1 and is
        // only logged.
        if (mDb.replace(PURCHASE_ORDER_HISTORY_TABLE_NAME, null, values) == -1) {
            GLog.w(TAG, "order insertion failed.");
        }
    }

    /**
     * jsonId is left out so SQLite assigns the next autoincrement value; that row id is returned,
     * or -1 on failure, and is what callers pass as jsonId to insertOrder.
     */
    public synchronized long insertJSON(String json, String signature) {
        ContentValues values = new ContentValues();
        values.put(JSON_HISTORY_COLUMNS[JSON_INDEX], json);
        values.put(JSON_HISTORY_COLUMNS[SIGNATURE_INDEX], signature);
        return mDb.replace(PURCHASE_JSON_HISTORY_TABLE_NAME, null, values);
    }

    /**
     * Changes only the state of the row whose _id equals orderId; an unknown orderId matches no
     * row and nothing is reported.
     */
    public synchronized void updatePurchaseState(String orderId, String state) {
        ContentValues value = new ContentValues();
        value.put(ORDER_HISTORY_COLUMNS[STATE_INDEX], state);
        String[] args = { orderId };
        mDb.update(PURCHASE_ORDER_HISTORY_TABLE_NAME, value,
                ORDER_HISTORY_COLUMNS[ORDER_ID_INDEX] + "=?", args);
    }

    public synchronized Cursor queryAllOrderHistoryItem() {
        return queryOrderHitoryItem(null, null, null, null, null);
    }

    public synchronized Cursor queryAllOrderHistoryItemOrderByTimeStamp() {
        // "purchaseTime Desc" puts the newest purchase first.
        return queryOrderHitoryItem(null, null, null, null,
                ORDER_HISTORY_COLUMNS[PURCHASE_TIME_INDEX] + " Desc");
    }

    /**
     * Returns null instead of throwing when SQLite fails, so callers must null-check; a non-null
     * cursor belongs to the caller, who must close it.
     */
    private Cursor queryOrderHitoryItem(
            String selection, String[] args, String groupBy, String having, String orderBy) {
        Cursor cursor = null;
        try {
            cursor = mDb.query(PURCHASE_ORDER_HISTORY_TABLE_NAME, ORDER_HISTORY_COLUMNS,
                    selection, args, groupBy, having, orderBy);
        } catch (SQLiteException ex) {
            GLog.printStackTrace(TAG, ex);
        }
        return cursor;
    }

    /**
     * Joins the names with commas, e.g. {"jsonId","json","signature"} becomes
     * "jsonId,json,signature"; the trailing comma is trimmed, and an empty array yields an empty
     * string.
     */
    private String columnStringOf(String[] columns) {
        String column = "";
        for (String c : columns) {
            column = column + c + ",";
        }
        if (column.endsWith(",")) {
            column = column.substring(0, column.length() - 1);
        }
        return column;
    }

    public synchronized Cursor queryJSONRow(String orderId) {
        Cursor cursor = null;
        try {
            Cursor c = mDb.rawQuery("SELECT " + ORDER_HISTORY_COLUMNS[ORDER_JSON_ID_INDEX]
                    + " FROM " + PURCHASE_ORDER_HISTORY_TABLE_NAME
                    + " WHERE " + ORDER_HISTORY_COLUMNS[ORDER_ID_INDEX] + "=?",
                    new String[] { orderId });
            // Only the first row is read; _id is the primary key, so at most one order matches.
            String jsonId = c.moveToFirst() ? c.getString(0) : null;
            // The lookup cursor is closed here, while the cursor returned by this method is left
            // for the caller to close.
            c.close();
            if (jsonId != null) {
                // Two-step lookup: the order's jsonId first, then the jsonHistory row with that
                // id. Returns null when the order is unknown, its jsonId is null, or SQLite
                // throws. The jsonId is read as a string so it can be bound as a selection
                // argument.
                cursor = mDb.rawQuery("SELECT " + columnStringOf(JSON_HISTORY_COLUMNS)
                        + " FROM " + PURCHASE_JSON_HISTORY_TABLE_NAME + " WHERE "
                        + JSON_HISTORY_COLUMNS[JSON_ID_INDEX] + "=?", new String[] { jsonId });
            }
        } catch (SQLiteException ex) {
            GLog.printStackTrace(TAG, ex);
        }
        return cursor;
    }

    /**
     * Scans every order and stops at the first whose state text equals either of two localized
     * string resources, so states must be written with exactly those resource strings to be
     * detected; a null cursor or null state counts as not found.
     */
    public synchronized boolean hasUncompletedOrder() {
        boolean isFound = false;
        Cursor cursor = queryAllOrderHistoryItem();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String state = cursor.getString(STATE_INDEX);
                if (state != null && (
                        state.equals(mContext.getString(RR.string("gree_order_state_sending"))) ||
                        state.equals(mContext.getString(
                                RR.string("gree_order_state_connection_error"))))) {
                    isFound = true;
                    break;
                }
            }
            cursor.close();
        }
        return isFound;
    }

    /**
     * Works in two passes: it collects orderId-to-name pairs for rows whose productName is null,
     * closes the cursor, and only then writes the updates. A null name from ProductList.getName
     * writes null again, so that row is picked up on the next call.
     */
    public synchronized void updateProductNames() {
        Cursor cursor = queryAllOrderHistoryItem();
        if (cursor != null) {
            HashMap<String, String> updatedMap = new HashMap<String, String>();
            while (cursor.moveToNext()) {
                if (cursor.getString(PRODUCT_NAME_INDEX) == null) {
                    updatedMap.put(cursor.getString(ORDER_ID_INDEX),
                            ProductList.getName(cursor.getString(PRODUCT_ID_INDEX)));
                }
            }
            cursor.close();

            Iterator<Map.Entry<String, String>> iter = updatedMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                updateProductName(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Called from the synchronized updateProductNames while that lock is held; Java monitors are
     * re-entrant, so the nested synchronized call does not block.
     */
    private synchronized void updateProductName(String orderId, String name) {
        ContentValues value = new ContentValues();
        value.put(ORDER_HISTORY_COLUMNS[PRODUCT_NAME_INDEX], name);
        String[] args = { orderId };
        mDb.update(PURCHASE_ORDER_HISTORY_TABLE_NAME, value,
                ORDER_HISTORY_COLUMNS[ORDER_ID_INDEX] + "=?", args);
    }

    /**
     * Creates the schema on first open and handles version changes through SQLiteOpenHelper
     * callbacks.
     */
    private class DatabaseHelper extends SQLiteOpenHelper  {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createPurchaseTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // When newVersion equals DATABASE_VERSION (1) nothing changes; for any other
            // newVersion both tables are dropped and recreated, which deletes every stored order
            // and JSON row.
            switch (newVersion) {
            case DATABASE_VERSION:
                break;
            default:
                GLog.w(TAG, "Database upgrade from old: " + oldVersion + " to: " + newVersion);
                db.execSQL("DROP TABLE IF EXISTS " + PURCHASE_ORDER_HISTORY_TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + PURCHASE_JSON_HISTORY_TABLE_NAME);
                createPurchaseTable(db);
            }
        }

        private void createPurchaseTable(SQLiteDatabase db) {
            // The CREATE column order differs from ORDER_HISTORY_COLUMNS; this does not affect
            // reads, because queries name their columns through the array.
            db.execSQL("CREATE TABLE " + PURCHASE_ORDER_HISTORY_TABLE_NAME + "("
                    + ORDER_HISTORY_COLUMNS[ORDER_ID_INDEX] + " TEXT PRIMARY KEY, "
                    + ORDER_HISTORY_COLUMNS[STATE_INDEX] + " TEXT, "
                    + ORDER_HISTORY_COLUMNS[PRODUCT_ID_INDEX] + " TEXT, "
                    + ORDER_HISTORY_COLUMNS[PRODUCT_NAME_INDEX] + " TEXT, "
                    + ORDER_HISTORY_COLUMNS[PURCHASE_TIME_INDEX] + " INTEGER,"
                    + ORDER_HISTORY_COLUMNS[ORDER_JSON_ID_INDEX] + " INTEGER)");

            // AUTOINCREMENT makes SQLite never reuse a jsonId, even after rows are deleted, so an
            // order's jsonId cannot later point at a different JSON row.
            db.execSQL("CREATE TABLE " + PURCHASE_JSON_HISTORY_TABLE_NAME + "("
                    + JSON_HISTORY_COLUMNS[JSON_ID_INDEX] + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + JSON_HISTORY_COLUMNS[JSON_INDEX] + " TEXT, "
                    + JSON_HISTORY_COLUMNS[SIGNATURE_INDEX] + " TEXT)");
        }
    }
}
