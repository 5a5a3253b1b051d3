/*
 * Stores flows and their per-step statuses in a local SQLite database with two tables, prpflow and
 * prpflowStatus, linked by the flowId text column. Lookups by flowId or push request id rebuild a
 * FlowModel and attach every status row with that flowId. Inserts and updates write the flow row
 * and, as a side effect of building its values, save each of its statuses on the same database
 * handle. The find, insert and update methods are synchronized; each opens a database and closes
 * it before returning.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class PrpDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this makes onUpgrade drop and recreate both tables, discarding every stored flow and
     * status.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "PrpData";

    private static final String TABLE_FLOWS = "prpflow";
    private static final String TABLE_FLOW_STATUS = "prpflowStatus";

    private static final String KEY_ID = "id";
    /**
     * The order matters: queryFlow reads the cursor by index in exactly this order.
     */
    private static final String[] FLOWS_COLUMNS = {
            KEY_ID, "flowId", "flowRequestId", "thumbnailPath", "identifidedWord", "date", "type", "originalPhotoPath", "step", "flowConfirmed", "pushFlowRequestId", "client", "store"
    };
    /**
     * Also read by index, in this order, by loadStatuses.
     */
    private static final String[] FLOW_STATUS_COLUMNS = {
            KEY_ID, "flowId", "step", "status", "statusMessage", "jsonResponse"
    };

    PrpDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    /**
     * Returns null when no row matches; with several matching rows only the first is used.
     */
    protected final synchronized FlowModel findByFlowId(String id) {
        return queryFlow("flowId", id);
    }

    protected final synchronized FlowModel findByPushRequestId(String id) {
        return queryFlow("pushFlowRequestId", id);
    }

    /**
     * Every status is inserted here, whatever id it carries, and each takes the id of its new row.
     */
    protected final synchronized void insertFlow(FlowModel flow) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues flowValues = toContentValues(db, flow, true);
            db.insert(TABLE_FLOWS, null, flowValues); // key / value -> keys = column names/ values = column values
        } finally {
            db.close(); // Closing database connection
        }
    }

    /**
     * Matches the row by the model's local id and returns the number of rows changed, 0 when none
     * match; statuses with id 0 are inserted, the others updated by their id.
     */
    protected final synchronized int updateFlow(FlowModel flow) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues flowValues = toContentValues(db, flow, false);
            return db.update(TABLE_FLOWS, flowValues, KEY_ID + " = ?",
                    new String[]{String.valueOf(flow.getId())});
        } finally {
            db.close();
        }
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // The type column defaults to 1 when an insert supplies no value.
        String CREATE_FLOW_TABLE = "CREATE TABLE " + TABLE_FLOWS + " ( " + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, flowId TEXT, flowRequestId TEXT, thumbnailPath TEXT, identifidedWord TEXT, date TEXT,dummyColumnOne TEXT,dummyColumnTwo TEXT,type INTEGER not null DEFAULT 1,originalPhotoPath TEXT,step INTEGER,flowConfirmed INTEGER,pushFlowRequestId TEXT, client TEXT, store TEXT )";
        String CREATE_FLOW_STATUS_TABLE = "CREATE TABLE " + TABLE_FLOW_STATUS + " ( " + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, flowId TEXT, step INTEGER,status TEXT,statusMessage TEXT, jsonResponse TEXT )";

        db.execSQL(CREATE_FLOW_TABLE);
        db.execSQL(CREATE_FLOW_STATUS_TABLE);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FLOWS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FLOW_STATUS);

        // Create tables again
        onCreate(db);
    }

    private FlowModel queryFlow(String column, String value) {
        FlowModel flow = null;
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = null;
        try {
            // String.valueOf turns a null value into the text "null", so a null id searches for
            // that literal text.
            cursor = db.query(TABLE_FLOWS, FLOWS_COLUMNS, column + " = ?", new String[]{String.valueOf(value)}, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                flow = new FlowModel();
                flow.setId(cursor.getInt(0));
                flow.setFlowId(cursor.getString(1));
                flow.setFlowRequestId(cursor.getString(2));
                flow.setImagePath(cursor.getString(3));
                flow.setProductDescription(cursor.getString(4));
                // The date column holds the timestamp as text written by toContentValues and is
                // parsed back to a long; a non-numeric value throws NumberFormatException.
                flow.setDate(Long.parseLong(cursor.getString(5)));
                flow.setFlowType(cursor.getInt(6));
                // originalPhotoPath is read but not restored
                cursor.getString(7);
                flow.setStep(cursor.getInt(8));
                // Stored as an integer; PrpFlow.restore turns any non-zero value into true.
                flow.setConfirmed(cursor.getInt(9));
                flow.setPushRequestId(cursor.getString(10));
                flow.setClient(cursor.getString(11));
                flow.setStore(cursor.getString(12));

                // Uses the same open handle, before the finally block closes it.
                this.loadStatuses(db, flow);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            db.close();
        }

        return flow;
    }

    /**
     * The id column is left out, so an insert lets SQLite assign it and an update leaves it
     * unchanged.
     */
    private ContentValues toContentValues(SQLiteDatabase db, FlowModel flow, boolean saveStatuses) {
        // Content Values
        ContentValues flowValues = new ContentValues();
        flowValues.put("flowId", flow.getFlowId());
        flowValues.put("flowRequestId", flow.getFlowRequestId());
        flowValues.put("thumbnailPath", flow.getImagePath());
        flowValues.put("identifidedWord", flow.getProductDescription());
        flowValues.put("date", flow.getDate().toString());
        flowValues.put("type", flow.getFlowType());
        flowValues.put("step", flow.getStep());
        flowValues.put("flowConfirmed", flow.getConfirmed());
        flowValues.put("pushFlowRequestId", flow.getPushRequestId());
        flowValues.put("client", flow.getClient());
        flowValues.put("store", flow.getStore());

        // Statuses are saved while the values are built, so callers must pass a writable handle;
        // saveStatuses true means every status is inserted.
        for (FlowModelStatus status : flow.getStatuses()) {
            saveFlowStatus(db, status, saveStatuses);
        }

        return flowValues;
    }

    private void loadStatuses(SQLiteDatabase db, FlowModel flow) {
        Cursor statusCursor = null;

        try {
            statusCursor = db.query(
                    TABLE_FLOW_STATUS,
                    FLOW_STATUS_COLUMNS,
                    "flowId = ?",
                    new String[]{String.valueOf(flow.getFlowId())},
                    null,
                    null,
                    null, null);
            if (statusCursor != null) {
                // Rows come back in no guaranteed order because the query has no ORDER BY.
                while (statusCursor.moveToNext()) {
                    FlowModelStatus status = new FlowModelStatus();
                    status.setId(statusCursor.getInt(0));
                    status.setFlowId(statusCursor.getString(1));
                    status.setStep(statusCursor.getInt(2));
                    status.setStatus(statusCursor.getString(3));
                    status.setMessage(statusCursor.getString(4));
                    status.setDetail(statusCursor.getString(5));
                    flow.addStatus(status);
                }
            }
        } finally {
            if (statusCursor != null && !statusCursor.isClosed()) {
                statusCursor.close();
            }
        }
    }


    /**
     * Insert returns 0 whatever happens; update returns the affected row count. A status without a
     * stored row id (0) is inserted and takes the new row's id.
     */
    private synchronized int saveFlowStatus(SQLiteDatabase db, FlowModelStatus status, boolean insert) {
        int result = 0;
        ContentValues values = new ContentValues();
        values.put("flowId", status.getFlowId());
        values.put("step", status.getStep());
        values.put("status", status.getStatus());
        values.put("statusMessage", status.getMessage());
        values.put("jsonResponse", status.getDetail());

        // only updates report the number of affected rows
        if (insert || status.getId() == 0) {
            // SQLiteDatabase.insert returns the new row id, or -1 on failure, and that value
            // becomes the status id.
            status.setId((int) db.insert(TABLE_FLOW_STATUS, null, values));
        } else {
            // Matches by status row id only; flowId and step are rewritten from the status object.
            result = db.update(TABLE_FLOW_STATUS, values, KEY_ID + " = ?",
                    new String[]{String.valueOf(status.getId())});
        }
        return result;
    }
}
