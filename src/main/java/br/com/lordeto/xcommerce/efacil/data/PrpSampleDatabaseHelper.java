/*
 * Stores SearchHistory records in a single SQLite table, searchHistory, with an autoincrement
 * integer id and text columns for the other fields. Each public method opens the database, runs
 * one insert, query, update or delete, and closes the database in a finally block. The methods are
 * synchronized on the helper, so one call's close cannot run while another call is still using the
 * database. getContentValuesFromModel turns a record into a row. getResultHistoryFromModelCursor
 * turns a row back into a record and relies on the COLUMNS order, enum names in the status and
 * type columns, and a decimal millisecond string in the date column.
 */
package br.com.lordeto.xcommerce.efacil.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedList;
import java.util.List;

public class PrpSampleDatabaseHelper extends SQLiteOpenHelper  {

  private static final String DATABASE_NAME = "PrpSampleAchaMobileDB";
  /**
   * Raising this number makes onUpgrade run on existing installs, and that drops all stored
   * history.
   */
  private static final int DATABASE_VERSION = 1;

  private static final String TABLE_SEARCH_HISTORY = "searchHistory";
  private static final String KEY_ID = "id";
  private static final String KEY_OPERATION_ID = "operationId";
  private static final String KEY_STATUS = "status";
  private static final String KEY_PHOTO_URI = "photoUri";
  private static final String KEY_RESULT_TEXT = "resultText";
  private static final String KEY_TYPE = "type";
  private static final String KEY_DATE = "date";

  /**
   * The cursor reader reads columns by index, so this order (id, operationId, status, photoUri,
   * resultText, type, date) must match its indices 0 to 6.
   */
  private static final String[] COLUMNS = { KEY_ID, KEY_OPERATION_ID, KEY_STATUS,
      KEY_PHOTO_URI, KEY_RESULT_TEXT, KEY_TYPE, KEY_DATE };

  public PrpSampleDatabaseHelper(final Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(final SQLiteDatabase db) {
    final String CREATE_RESULT_TABLE = "CREATE TABLE " + TABLE_SEARCH_HISTORY + " ( "
        + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
        + KEY_OPERATION_ID + " TEXT, "
        + KEY_STATUS + " TEXT, "
        + KEY_PHOTO_URI + " TEXT, "
        + KEY_RESULT_TEXT + " TEXT, "
        + KEY_TYPE + " TEXT, "
        + KEY_DATE + " TEXT )";

    db.execSQL(CREATE_RESULT_TABLE);
  }

  @Override
  public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    // The table is recreated empty, so an upgrade keeps no rows.
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_SEARCH_HISTORY);
    this.onCreate(db);
  }

  public synchronized void addHistory(final SearchHistory history) {
    final SQLiteDatabase db = this.getWritableDatabase();

    try {
      final ContentValues values = getContentValuesFromModel(history);
      // The id column is not set, so SQLite assigns the next autoincrement id. The id that insert
      // returns is not kept, so the passed object keeps whatever id it had.
      db.insert(TABLE_SEARCH_HISTORY, null, values);
    } finally {
      db.close();
    }
  }

  /**
   * Returns newest insertions first because rows are ordered by id descending.
   */
  public synchronized List<SearchHistory> getAllHistory() {
    final List<SearchHistory> resultsHistory = new LinkedList<SearchHistory>();
    final SQLiteDatabase db = this.getWritableDatabase();

    Cursor cursor = null;
    try {
      final String orderBy = KEY_ID + " DESC";

      cursor = db.query(TABLE_SEARCH_HISTORY, COLUMNS, null, null, null, null, orderBy);

      // moveToFirst returns false on an empty table, and the method then returns an empty list.
      if (cursor.moveToFirst()) {
        do {
          final SearchHistory history = getResultHistoryFromModelCursor(cursor);
          resultsHistory.add(history);
        } while (cursor.moveToNext());
      }
    } finally {
      if(cursor != null && ! cursor.isClosed()) {
        cursor.close();
      }

      db.close();
    }

    return resultsHistory;
  }

  public synchronized SearchHistory getHistoryByOperationId(final String operationId) {
    final SQLiteDatabase db = this.getReadableDatabase();
    Cursor cursor = null;
    SearchHistory history = null;

    try {
      // String.valueOf turns a null operationId into the text "null", which matches only rows
      // holding that text and not rows with SQL NULL. Only the first matching row is read, and
      // null is returned when there is none.
      cursor = db.query(TABLE_SEARCH_HISTORY, COLUMNS, "operationId = ?",
          new String[] {String.valueOf(operationId)}, null, null, null, null);

      if (cursor != null && cursor.moveToFirst()) {
        history = getResultHistoryFromModelCursor(cursor);
      }
    } finally {
      if(cursor != null && ! cursor.isClosed()) {
        cursor.close();
      }

      db.close();
    }

    return history;
  }

  private SearchHistory getResultHistoryFromModelCursor(final Cursor cursor) {
    final SearchHistory history = new SearchHistory();

    // Every column is read as a string and converted, so a row holding text other than a number in
    // id or date makes the parse throw NumberFormatException.
    history.setId(Integer.parseInt(cursor.getString(0)));
    history.setOperationId(cursor.getString(1));
    // Enum valueOf needs the exact constant name written by toString on insert. Any other text
    // throws IllegalArgumentException, and a NULL column throws NullPointerException.
    history.setStatus(SearchStatus.valueOf(cursor.getString(2)));
    history.setPhotoUri(cursor.getString(3));
    history.setResultText(cursor.getString(4));
    history.setType(SearchType.valueOf(cursor.getString(5)));
    // The date is stored as Long.toString of epoch milliseconds, so a value like 1400000000000 is
    // stored as "1400000000000" and parsed back here unchanged.
    history.setDate(Long.parseLong(cursor.getString(6)));

    return history;
  }

  private ContentValues getContentValuesFromModel(final SearchHistory history) {
    final ContentValues values = new ContentValues();
    // Date, type and status must be non-null, since toString is called on each; photoUri,
    // resultText and operationId may be null.
    values.put(KEY_DATE, history.getDate().toString());
    values.put(KEY_TYPE, history.getType().toString());
    values.put(KEY_RESULT_TEXT, history.getResultText());
    values.put(KEY_OPERATION_ID, history.getOperationId());
    values.put(KEY_STATUS, history.getStatus().toString());
    values.put(KEY_PHOTO_URI, history.getPhotoUri());

    return values;
  }

  public synchronized void deleteHistory(final SearchHistory history) {
    final SQLiteDatabase db = this.getWritableDatabase();

    try {
      // Rows match by id, so a record that was never read back from the database keeps id -1 and
      // deletes nothing.
      db.delete(TABLE_SEARCH_HISTORY,
          KEY_ID + " = ?",
          new String[]{String.valueOf(history.getId())});
    } finally {
      db.close();
    }
  }

  public synchronized int updateHistory(final SearchHistory history) {
    final SQLiteDatabase db = this.getWritableDatabase();

    int i = 0;
    try {
      final ContentValues values = getContentValuesFromModel(history);

      // Rewrites every column except id and returns the number of rows changed, which is 0 when no
      // row has this id.
      i = db.update(TABLE_SEARCH_HISTORY, // table
          values, // column/value
          KEY_ID + " = ?", // selections
          new String[]{String.valueOf(history.getId())}); //selection args
    } finally {
      db.close();
    }

    return i;
  }
}
