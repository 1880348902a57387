/*
 * Keeps an encrypted local copy of Proximi.io setup data in six SQLCipher tables: applications,
 * places, floors, departments, inputs and geofences. The constructor builds one plain INSERT and
 * one INSERT OR REPLACE statement per table from the matching ALL_*_COLUMNS array. The static add*
 * methods bind one object's fields into a compiled statement in that same column order. The load*
 * methods read cursor rows by position, rebuild the objects and pass them to the ProximiioService.
 * The create statements, the column arrays, the bind indexes and the cursor indexes all share one
 * column order, so a change to any of them must be made to all.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQLiteOpenHelper calls onCreate or onUpgrade lazily, when the database is first opened and its
 * stored version is missing or lower than VERSION, not when this object is constructed.
 */
class ProximiioDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Receives every object rebuilt by the load* methods, through addApplication or
     * addNetworkObject.
     */
    private ProximiioService service;
    /**
     * Set to true only by onCreate, which clear also calls, and never reset to false here.
     */
    private boolean firstInit;

    /**
     * Because SQLiteOpenHelper creates tables lazily, this reads false until the database has been
     * opened once on this instance. It also turns true after clear, including the clear done by
     * onUpgrade for very old databases.
     */
    protected boolean firstInit() {
        return firstInit;
    }

    /**
     * Raising this value makes the helper call onUpgrade with the stored version. Each schema
     * change needs a matching oldVersion step there and an updated CREATE statement.
     */
    private static final int VERSION = 10;
    protected static final String DATABASE_NAME = "ProximiioDatabase";

    /**
     * Type fragments are appended directly after a column name. The _END variants also close the
     * column list with ");" and belong only on the last column of a CREATE statement.
     */
    private static final String DATA_TEXT = " TEXT NOT NULL, ";
    private static final String DATA_INTEGER = " INTEGER NOT NULL, ";
    private static final String DATA_INTEGER_END = " INTEGER NOT NULL);";
    private static final String DATA_INTEGER_NULLABLE = " INTEGER, ";
    private static final String DATA_TEXT_NULLABLE = " TEXT, ";
    private static final String DATA_TEXT_NULLABLE_END = " TEXT);";
    private static final String DATA_DOUBLE = " REAL NOT NULL, ";
    private static final String DATA_DOUBLE_NULLABLE = " REAL, ";
    private static final String DATA_DOUBLE_NULLABLE_END = " REAL);";
    /**
     * Every table keys its rows by the text id, so inserting an object whose id already exists
     * collides with the stored row.
     */
    private static final String DATA_TEXT_PRIMARY_KEY = " TEXT PRIMARY KEY NOT NULL, ";

    /**
     * A plain INSERT of an existing id fails on the primary key.
     */
    private static final String INSERT = "INSERT INTO ";
    /**
     * On a duplicate id, INSERT OR REPLACE deletes the old row and writes the new one, so the
     * update* statements act as an upsert.
     */
    private static final String INSERT_OR_REPLACE = "INSERT OR REPLACE INTO ";

    /**
     * Protected so that package code can query and write these tables with the same names that
     * onCreate uses.
     */
    protected static final String TABLE_APPLICATIONS = "Applications";
    protected static final String TABLE_PLACES = "Places";
    protected static final String TABLE_FLOORS = "Floors";
    protected static final String TABLE_DEPARTMENTS = "Departments";
    protected static final String TABLE_INPUTS = "Inputs";
    protected static final String TABLE_GEOFENCES = "Geofences";

    protected static final String COLUMN_ID = "id";
    protected static final String COLUMN_ENTER_ID = "enterID";
    protected static final String COLUMN_ENTER_TIME = "enterTime";

    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_EDDYSTONES = "eddyStones";
    private static final String COLUMN_IBEACONS = "iBeacons";
    private static final String COLUMN_INDOORATLAS = "indoorAtlas";
    private static final String COLUMN_INDOORATLAS_API_KEY = "indoorAtlasApiKey";
    private static final String COLUMN_INDOORATLAS_API_KEY_SECRET = "indoorAtlasApiKeySecret";
    private static final String COLUMN_NATIVE_POSITIONING = "nativePositioning";
    private static final String COLUMN_NATIVE_ACCURACY = "nativeAccuracy";
    private static final String COLUMN_BLUETOOTH_TRILATERATION = "bluetoothTrilateration";
    private static final String COLUMN_REMOTE_MODE = "remoteMode";
    private static final String COLUMN_IS_NETWORK_INTERVAL = "isNetworkInterval";
    private static final String COLUMN_NETWORK_INTERVAL = "networkInterval";
    private static final String COLUMN_GEOFENCE_POSITIONING = "geofencePositioning";

    private static final String COLUMN_PARENT_ID = "parentID";

    private static final String COLUMN_LAT = "lat";
    private static final String COLUMN_LON = "lon";
    private static final String COLUMN_TAGS = "tags";
    private static final String COLUMN_ADDRESS = "address";
    private static final String COLUMN_INDOORATLAS_VENUE_ID = "indoorAtlasVenueID";
    private static final String COLUMN_NODES = "nodes";

    private static final String COLUMN_INDOORATLAS_FLOOR_PLAN_ID = "indoorAtlasFloorPlanID";
    private static final String COLUMN_FLOOR_PLAN_URL = "floorPlanURL";
    private static final String COLUMN_ANCHORS = "anchors";
    private static final String COLUMN_FLOOR_NUMBER = "floorNumber";

    private static final String COLUMN_EXCLUSIVE_TRILATERATION = "exclusiveTrilateration";

    private static final String COLUMN_INPUT_TYPE = "inputType";
    private static final String COLUMN_BEACON_FILTER = "beaconFilter";

    private static final String COLUMN_RADIUS = "radius";
    private static final String COLUMN_POLYGON = "polygon";
    private static final String COLUMN_OFFLINE_OUTPUT = "offlineOutput";

    private static final String COLUMN_FLOOR_PLAN_FLIPPED = "floorPlanFlipped";
    private static final String COLUMN_FLOOR_PLAN_WIDTH = "floorPlanWidth";
    private static final String COLUMN_FLOOR_PLAN_HEIGHT = "floorPlanHeight";
    private static final String COLUMN_FLOOR_PLAN_HEADING = "floorPlanHeading";
    private static final String COLUMN_FLOOR_PLAN_SIDE_WIDTH = "floorPlanSideWidth";
    private static final String COLUMN_FLOOR_PLAN_SIDE_HEIGHT = "floorPlanSideHeight";
    private static final String COLUMN_FLOOR_PLAN_PIVOT_LAT = "floorPlanPivotLat";
    private static final String COLUMN_FLOOR_PLAN_PIVOT_LON = "floorPlanPivotLon";

    private static final String COLUMN_NATIVE_ACTIVATION_TIME = "nativeActivationTime";

    private static final String TAG = "ProximiioDatabaseHelper";

    /**
     * Each array sets the column order for the builders, the binds and the loaders. Bind position
     * n is array index n-1, which is also cursor index n-1. For example, applications has 15
     * columns, bound at 1..15 and read at 0..14.
     */
    protected static final String[] ALL_APPLICATION_COLUMNS = {COLUMN_ID, COLUMN_NAME, COLUMN_EDDYSTONES, COLUMN_IBEACONS, COLUMN_INDOORATLAS, COLUMN_INDOORATLAS_API_KEY, COLUMN_INDOORATLAS_API_KEY_SECRET, COLUMN_NATIVE_POSITIONING, COLUMN_NATIVE_ACCURACY, COLUMN_BLUETOOTH_TRILATERATION, COLUMN_REMOTE_MODE, COLUMN_IS_NETWORK_INTERVAL, COLUMN_NETWORK_INTERVAL, COLUMN_GEOFENCE_POSITIONING, COLUMN_NATIVE_ACTIVATION_TIME};
    protected static final String[] ALL_PLACE_COLUMNS = {COLUMN_ID, COLUMN_NAME, COLUMN_LAT, COLUMN_LON, COLUMN_TAGS, COLUMN_ADDRESS, COLUMN_INDOORATLAS_VENUE_ID, COLUMN_NODES};
    protected static final String[] ALL_FLOOR_COLUMNS = {COLUMN_ID, COLUMN_NAME, COLUMN_PARENT_ID, COLUMN_INDOORATLAS_FLOOR_PLAN_ID, COLUMN_FLOOR_PLAN_URL, COLUMN_ANCHORS, COLUMN_FLOOR_NUMBER, COLUMN_FLOOR_PLAN_FLIPPED, COLUMN_FLOOR_PLAN_WIDTH, COLUMN_FLOOR_PLAN_HEIGHT, COLUMN_FLOOR_PLAN_HEADING, COLUMN_FLOOR_PLAN_SIDE_WIDTH, COLUMN_FLOOR_PLAN_SIDE_HEIGHT, COLUMN_FLOOR_PLAN_PIVOT_LAT, COLUMN_FLOOR_PLAN_PIVOT_LON};
    protected static final String[] ALL_DEPARTMENT_COLUMNS = {COLUMN_ID, COLUMN_NAME, COLUMN_PARENT_ID, COLUMN_TAGS, COLUMN_EXCLUSIVE_TRILATERATION};
    protected static final String[] ALL_INPUT_COLUMNS = {COLUMN_ID, COLUMN_NAME, COLUMN_PARENT_ID, COLUMN_INPUT_TYPE, COLUMN_LAT, COLUMN_LON, COLUMN_BEACON_FILTER};
    protected static final String[] ALL_GEOFENCE_COLUMNS = {COLUMN_ID, COLUMN_NAME, COLUMN_PARENT_ID, COLUMN_LAT, COLUMN_LON, COLUMN_RADIUS, COLUMN_ADDRESS, COLUMN_ENTER_ID, COLUMN_ENTER_TIME, COLUMN_POLYGON, COLUMN_OFFLINE_OUTPUT};

    /**
     * Built once in the constructor from the column arrays, so the SQL text always matches the
     * current column lists.
     */
    private String insertApplication;
    private String insertPlace;
    private String insertFloor;
    private String insertDepartment;
    private String insertInput;
    private String insertGeofence;

    protected String getInsertApplication() {
        return insertApplication;
    }

    protected String getInsertPlace() {
        return insertPlace;
    }

    protected String getInsertFloor() {
        return insertFloor;
    }

    protected String getInsertDepartment() {
        return insertDepartment;
    }

    protected String getInsertInput() {
        return insertInput;
    }

    protected String getInsertGeofence() {
        return insertGeofence;
    }

    /**
     * Same columns and placeholders as the insert strings, but prefixed with INSERT OR REPLACE.
     */
    private String updateApplication;
    private String updatePlace;
    private String updateFloor;
    private String updateDepartment;
    private String updateInput;
    private String updateGeofence;

    protected String getUpdateApplication() {
        return updateApplication;
    }

    protected String getUpdatePlace() {
        return updatePlace;
    }

    protected String getUpdateFloor() {
        return updateFloor;
    }

    protected String getUpdateDepartment() {
        return updateDepartment;
    }

    protected String getUpdateInput() {
        return updateInput;
    }

    protected String getUpdateGeofence() {
        return updateGeofence;
    }

    /**
     * Column order here matches ALL_APPLICATION_COLUMNS. The migration copies in onUpgrade insert
     * by position, so they depend on this order too.
     */
    private static final String CREATE_APPLICATIONS_TABLE =
            "CREATE TABLE " + TABLE_APPLICATIONS + "( " +
                    COLUMN_ID + DATA_TEXT_PRIMARY_KEY +
                    COLUMN_NAME + DATA_TEXT +
                    COLUMN_EDDYSTONES + DATA_INTEGER +
                    COLUMN_IBEACONS + DATA_INTEGER +
                    COLUMN_INDOORATLAS + DATA_INTEGER +
                    COLUMN_INDOORATLAS_API_KEY + DATA_TEXT_NULLABLE +
                    COLUMN_INDOORATLAS_API_KEY_SECRET + DATA_TEXT_NULLABLE +
                    COLUMN_NATIVE_POSITIONING + DATA_INTEGER +
                    COLUMN_NATIVE_ACCURACY + DATA_INTEGER +
                    COLUMN_BLUETOOTH_TRILATERATION + DATA_INTEGER +
                    COLUMN_REMOTE_MODE + DATA_INTEGER +
                    COLUMN_IS_NETWORK_INTERVAL + DATA_INTEGER +
                    COLUMN_NETWORK_INTERVAL + DATA_INTEGER +
                    COLUMN_GEOFENCE_POSITIONING + DATA_INTEGER +
                    COLUMN_NATIVE_ACTIVATION_TIME + DATA_INTEGER_END;

    /**
     * Optional place fields are nullable, because addPlace binds NULL for empty tags, address,
     * venue id and nodes.
     */
    private static final String CREATE_PLACES_TABLE =
            "CREATE TABLE " + TABLE_PLACES + "( " +
                    COLUMN_ID + DATA_TEXT_PRIMARY_KEY +
                    COLUMN_NAME + DATA_TEXT +
                    COLUMN_LAT + DATA_DOUBLE +
                    COLUMN_LON + DATA_DOUBLE +
                    COLUMN_TAGS + DATA_TEXT_NULLABLE +
                    COLUMN_ADDRESS + DATA_TEXT_NULLABLE +
                    COLUMN_INDOORATLAS_VENUE_ID + DATA_TEXT_NULLABLE +
                    COLUMN_NODES + DATA_TEXT_NULLABLE_END;

    /**
     * Every column after name is nullable, so a floor without a floor plan is stored with NULLs in
     * all the plan columns.
     */
    private static final String CREATE_FLOORS_TABLE =
            "CREATE TABLE " + TABLE_FLOORS + "( " +
                    COLUMN_ID + DATA_TEXT_PRIMARY_KEY +
                    COLUMN_NAME + DATA_TEXT +
                    COLUMN_PARENT_ID + DATA_TEXT_NULLABLE +
                    COLUMN_INDOORATLAS_FLOOR_PLAN_ID + DATA_TEXT_NULLABLE +
                    COLUMN_FLOOR_PLAN_URL + DATA_TEXT_NULLABLE +
                    COLUMN_ANCHORS + DATA_TEXT_NULLABLE +
                    COLUMN_FLOOR_NUMBER + DATA_INTEGER_NULLABLE +
                    COLUMN_FLOOR_PLAN_FLIPPED + DATA_INTEGER_NULLABLE +
                    COLUMN_FLOOR_PLAN_WIDTH + DATA_DOUBLE_NULLABLE +
                    COLUMN_FLOOR_PLAN_HEIGHT + DATA_DOUBLE_NULLABLE +
                    COLUMN_FLOOR_PLAN_HEADING + DATA_DOUBLE_NULLABLE +
                    COLUMN_FLOOR_PLAN_SIDE_WIDTH + DATA_DOUBLE_NULLABLE +
                    COLUMN_FLOOR_PLAN_SIDE_HEIGHT + DATA_DOUBLE_NULLABLE +
                    COLUMN_FLOOR_PLAN_PIVOT_LAT + DATA_DOUBLE_NULLABLE +
                    COLUMN_FLOOR_PLAN_PIVOT_LON + DATA_DOUBLE_NULLABLE_END;

    /**
     * Tags are stored as a JSON array string, and exclusiveTrilateration is stored as 0 or 1.
     */
    private static final String CREATE_DEPARTMENTS_TABLE =
            "CREATE TABLE " + TABLE_DEPARTMENTS + "( " +
                    COLUMN_ID + DATA_TEXT_PRIMARY_KEY +
                    COLUMN_NAME + DATA_TEXT +
                    COLUMN_PARENT_ID + DATA_TEXT_NULLABLE +
                    COLUMN_TAGS + DATA_TEXT_NULLABLE +
                    COLUMN_EXCLUSIVE_TRILATERATION + DATA_INTEGER_END;

    /**
     * The input type is stored as the int from InputType.getInt, and the beacon filter is stored
     * as a JSON object string.
     */
    private static final String CREATE_INPUTS_TABLE =
            "CREATE TABLE " + TABLE_INPUTS + "( " +
                    COLUMN_ID + DATA_TEXT_PRIMARY_KEY +
                    COLUMN_NAME + DATA_TEXT +
                    COLUMN_PARENT_ID + DATA_TEXT_NULLABLE +
                    COLUMN_INPUT_TYPE + DATA_INTEGER +
                    COLUMN_LAT + DATA_DOUBLE +
                    COLUMN_LON + DATA_DOUBLE +
                    COLUMN_BEACON_FILTER + DATA_TEXT_NULLABLE_END;

    /**
     * enterID and enterTime are nullable, so a geofence with no recorded entry keeps NULL in both.
     */
    private static final String CREATE_GEOFENCES_TABLE =
            "CREATE TABLE " + TABLE_GEOFENCES + "( " +
                    COLUMN_ID + DATA_TEXT_PRIMARY_KEY +
                    COLUMN_NAME + DATA_TEXT +
                    COLUMN_PARENT_ID + DATA_TEXT_NULLABLE +
                    COLUMN_LAT + DATA_DOUBLE +
                    COLUMN_LON + DATA_DOUBLE +
                    COLUMN_RADIUS + DATA_DOUBLE +
                    COLUMN_ADDRESS + DATA_TEXT_NULLABLE +
                    COLUMN_ENTER_ID + DATA_TEXT_NULLABLE +
                    COLUMN_ENTER_TIME + DATA_INTEGER_NULLABLE +
                    COLUMN_POLYGON + DATA_TEXT_NULLABLE +
                    COLUMN_OFFLINE_OUTPUT + DATA_TEXT_NULLABLE_END;

    /**
     * Passing a null factory uses SQLCipher's default cursors. No database is opened here; only
     * the twelve SQL strings are prepared.
     */
    public ProximiioDatabaseHelper(Context context, ProximiioService service) {
        super(context, DATABASE_NAME, null, VERSION);
        this.service = service;

        // For example, departments yields "INSERT INTO Departments (id, name, parentID, tags,
        // exclusiveTrilateration) VALUES (?, ?, ?, ?, ?);".
        insertApplication = buildRequest(ALL_APPLICATION_COLUMNS, TABLE_APPLICATIONS, INSERT);
        insertPlace = buildRequest(ALL_PLACE_COLUMNS, TABLE_PLACES, INSERT);
        insertFloor = buildRequest(ALL_FLOOR_COLUMNS, TABLE_FLOORS, INSERT);
        insertDepartment = buildRequest(ALL_DEPARTMENT_COLUMNS, TABLE_DEPARTMENTS, INSERT);
        insertInput = buildRequest(ALL_INPUT_COLUMNS, TABLE_INPUTS, INSERT);
        insertGeofence = buildRequest(ALL_GEOFENCE_COLUMNS, TABLE_GEOFENCES, INSERT);

        updateApplication = buildRequest(ALL_APPLICATION_COLUMNS, TABLE_APPLICATIONS, INSERT_OR_REPLACE);
        updatePlace = buildRequest(ALL_PLACE_COLUMNS, TABLE_PLACES, INSERT_OR_REPLACE);
        updateFloor = buildRequest(ALL_FLOOR_COLUMNS, TABLE_FLOORS, INSERT_OR_REPLACE);
        updateDepartment = buildRequest(ALL_DEPARTMENT_COLUMNS, TABLE_DEPARTMENTS, INSERT_OR_REPLACE);
        updateInput = buildRequest(ALL_INPUT_COLUMNS, TABLE_INPUTS, INSERT_OR_REPLACE);
        updateGeofence = buildRequest(ALL_GEOFENCE_COLUMNS, TABLE_GEOFENCES, INSERT_OR_REPLACE);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs on a fresh database and again from clear, after the old tables have been dropped.
        db.execSQL(CREATE_APPLICATIONS_TABLE);
        db.execSQL(CREATE_PLACES_TABLE);
        db.execSQL(CREATE_FLOORS_TABLE);
        db.execSQL(CREATE_DEPARTMENTS_TABLE);
        db.execSQL(CREATE_INPUTS_TABLE);
        db.execSQL(CREATE_GEOFENCES_TABLE);
        // Lets callers detect that the tables were just created, so no stored data exists yet.
        firstInit = true;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Databases from version 2 onward are migrated in place. Each later block runs for every
        // version at or below its number, so a version 3 database runs the blocks for 3 through 9
        // in order. Older versions take the else branch and are wiped.
        if (oldVersion >= 2) {
            if (oldVersion == 2) {
                // Existing rows need a value for a NOT NULL column, so each added column carries
                // the default shown.
                db.execSQL("ALTER TABLE " + TABLE_APPLICATIONS + " ADD COLUMN isNetworkInterval INTEGER NOT NULL DEFAULT 0");
                db.execSQL("ALTER TABLE " + TABLE_APPLICATIONS + " ADD COLUMN networkInterval INTEGER NOT NULL DEFAULT 900000");
            }

            if (oldVersion <= 3) {
                // These columns are nullable, so existing geofences get NULL and load with no
                // enter record.
                db.execSQL("ALTER TABLE " + TABLE_GEOFENCES + " ADD COLUMN enterID TEXT");
                db.execSQL("ALTER TABLE " + TABLE_GEOFENCES + " ADD COLUMN enterTime INTEGER");
            }

            if (oldVersion <= 4) {
                // Existing applications receive 0 here, which loadApplications reads as false.
                db.execSQL("ALTER TABLE " + TABLE_APPLICATIONS + " ADD COLUMN geofencePositioning INTEGER NOT NULL DEFAULT 0");
            }

            if (oldVersion <= 5) {
                // Existing geofences get a NULL polygon, which loadGeofences leaves as null
                // coordinates.
                db.execSQL("ALTER TABLE " + TABLE_GEOFENCES + " ADD COLUMN polygon TEXT");
            }

            if (oldVersion <= 6) {
                // Recreate the table keeping only the listed columns
                db.beginTransaction();
                try {
                    // The old table is renamed first, so the copy below can read from it after the
                    // new table takes the original name.
                    db.execSQL("ALTER TABLE " + TABLE_APPLICATIONS + " RENAME TO " + TABLE_APPLICATIONS + "_old");
                    // The table is made as onCreate makes it, less the version 7 column, so the
                    // id stays its primary key, and the rows are copied into it.
                    db.execSQL("CREATE TABLE " + TABLE_APPLICATIONS + "( " + COLUMN_ID + DATA_TEXT_PRIMARY_KEY + COLUMN_NAME + DATA_TEXT + COLUMN_EDDYSTONES + DATA_INTEGER + COLUMN_IBEACONS + DATA_INTEGER + COLUMN_INDOORATLAS + DATA_INTEGER + COLUMN_INDOORATLAS_API_KEY + DATA_TEXT_NULLABLE + COLUMN_INDOORATLAS_API_KEY_SECRET + DATA_TEXT_NULLABLE + COLUMN_NATIVE_POSITIONING + DATA_INTEGER + COLUMN_NATIVE_ACCURACY + DATA_INTEGER + COLUMN_BLUETOOTH_TRILATERATION + DATA_INTEGER + COLUMN_REMOTE_MODE + DATA_INTEGER + COLUMN_IS_NETWORK_INTERVAL + DATA_INTEGER + COLUMN_NETWORK_INTERVAL + DATA_INTEGER + COLUMN_GEOFENCE_POSITIONING + DATA_INTEGER_END);
                    // INSERT ... SELECT maps columns by position. These 14 names follow the new
                    // table's order, so the nativeActivationTime column added by the next block
                    // lands in position 15, as in onCreate.
                    db.execSQL("INSERT INTO " + TABLE_APPLICATIONS + " SELECT " + COLUMN_ID + ", " + COLUMN_NAME + ", " + COLUMN_EDDYSTONES + ", " + COLUMN_IBEACONS + ", " + COLUMN_INDOORATLAS + ", " + COLUMN_INDOORATLAS_API_KEY + ", " + COLUMN_INDOORATLAS_API_KEY_SECRET + ", " + COLUMN_NATIVE_POSITIONING + ", " + COLUMN_NATIVE_ACCURACY + ", " + COLUMN_BLUETOOTH_TRILATERATION + ", " + COLUMN_REMOTE_MODE + ", " + COLUMN_IS_NETWORK_INTERVAL + ", " + COLUMN_NETWORK_INTERVAL + ", " + COLUMN_GEOFENCE_POSITIONING + " FROM " + TABLE_APPLICATIONS + "_old");
                    // Dropping the renamed table frees its name, so a later migration can reuse
                    // the _old suffix.
                    db.execSQL("DROP TABLE " + TABLE_APPLICATIONS + "_old");
                    // Without this call, endTransaction rolls back the rename, the create and the
                    // copy together, leaving the original table in place.
                    db.setTransactionSuccessful();
                } finally {
                    // Always closes the transaction, including when a statement throws, so the
                    // database is not left inside an open transaction.
                    db.endTransaction();
                }
            }

            if (oldVersion <= 7) {
                // Appended as the last column, which keeps position 15 aligned with
                // ALL_APPLICATION_COLUMNS and the binds in addApplication.
                db.execSQL("ALTER TABLE " + TABLE_APPLICATIONS + " ADD COLUMN nativeActivationTime INTEGER NOT NULL DEFAULT 60000");
            }

            if (oldVersion <= 8) {
                // Recreate the table keeping only the listed columns
                db.beginTransaction();
                try {
                    // The same rename, create, copy and drop pattern as the applications rebuild,
                    // run inside a transaction so a failure rolls it all back.
                    db.execSQL("ALTER TABLE " + TABLE_FLOORS + " RENAME TO " + TABLE_FLOORS + "_old");
                    // Only the columns in ALL_FLOOR_COLUMNS are kept, in that order, in a table
                    // made as onCreate makes it. Any other columns of the old table are dropped
                    // with it.
                    db.execSQL(CREATE_FLOORS_TABLE);
                    // The SELECT names each column of the old table. A database reaching this step
                    // must already hold all fifteen, or the statement throws and the transaction
                    // is rolled back.
                    db.execSQL("INSERT INTO " + TABLE_FLOORS + " SELECT " + COLUMN_ID + ", " + COLUMN_NAME + ", " + COLUMN_PARENT_ID + ", " + COLUMN_INDOORATLAS_FLOOR_PLAN_ID + ", " + COLUMN_FLOOR_PLAN_URL + ", " + COLUMN_ANCHORS + ", " + COLUMN_FLOOR_NUMBER + ", " + COLUMN_FLOOR_PLAN_FLIPPED + ", " + COLUMN_FLOOR_PLAN_WIDTH + ", " + COLUMN_FLOOR_PLAN_HEIGHT + ", " + COLUMN_FLOOR_PLAN_HEADING + ", " + COLUMN_FLOOR_PLAN_SIDE_WIDTH + ", " + COLUMN_FLOOR_PLAN_SIDE_HEIGHT + ", " + COLUMN_FLOOR_PLAN_PIVOT_LAT + ", " + COLUMN_FLOOR_PLAN_PIVOT_LON + " FROM " + TABLE_FLOORS + "_old");
                    db.execSQL("DROP TABLE " + TABLE_FLOORS + "_old");
                    // Commits the floors rebuild as a single unit.
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }

            if (oldVersion <= 9) {
                // Existing geofences get a NULL offline output, which loadGeofences leaves as
                // null.
                db.execSQL("ALTER TABLE " + TABLE_GEOFENCES + " ADD COLUMN offlineOutput TEXT");
            }
        } else {
            // Versions below 2 are not migrated. All cached rows are dropped, and onCreate sets
            // firstInit.
            clear(db);
        }
    }

    /**
     * DROP TABLE IF EXISTS tolerates tables that are already missing. onCreate then recreates all
     * six tables empty, so every cached object is lost and firstInit becomes true. The drops run
     * outside any transaction here.
     */
    protected void clear(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_APPLICATIONS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLACES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FLOORS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DEPARTMENTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_INPUTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GEOFENCES);
        onCreate(db);
    }

    /**
     * The first loop lists the column names and appends ") VALUES (" after the last one. The
     * second loop emits one placeholder per column and closes with "?);". The result therefore has
     * exactly as many ? markers as the add* methods bind.
     */
    private String buildRequest(String[] columns, String table, String prefix) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(table);
        sb.append(" (");

        for (int i = 0; i < columns.length; i++) {
            sb.append(columns[i]);
            if (i != columns.length - 1) {
                sb.append(", ");
            } else {
                sb.append(") VALUES (");
            }
        }

        for (int i = 0; i < columns.length; i++) {
            if (i != columns.length - 1) {
                sb.append("?, ");
            } else {
                sb.append("?);");
            }
        }

        return sb.toString();
    }

    /**
     * Works with a statement compiled from either insertApplication or updateApplication, since
     * both share the column list. Booleans are stored as 1 or 0, and loadApplications turns any
     * nonzero value back into true.
     */
    protected static void addApplication(SQLiteStatement statement, ProximiioApplication application) {
        statement.bindString(1, application.getID());
        statement.bindString(2, application.getName());
        statement.bindLong(3, application.isEddystones() ? 1 : 0);
        statement.bindLong(4, application.isIBeacons() ? 1 : 0);
        statement.bindLong(5, application.isIndoorAtlas() ? 1 : 0);
        // The two key columns are nullable, so a missing key is bound as NULL.
        if(application.getIndoorAtlasApiKey() != null) {
            statement.bindString(6, application.getIndoorAtlasApiKey());
        } else {
            statement.bindNull(6);
        }
        if(application.getIndoorAtlasApiKeySecret() != null) {
            statement.bindString(7, application.getIndoorAtlasApiKeySecret());
        } else {
            statement.bindNull(7);
        }
        statement.bindLong(8, application.isNativePositioning() ? 1 : 0);
        // Stores the enum as its int, which loadApplications decodes with NativeAccuracy.fromInt.
        statement.bindLong(9, application.getNativeAccuracy().getInt());
        statement.bindLong(10, application.isBluetoothTrilateration() ? 1 : 0);
        statement.bindLong(11, application.isRemoteMode() ? 1 : 0);
        statement.bindLong(12, application.isNetworkInterval() ? 1 : 0);
        statement.bindLong(13, application.getNetworkInterval());
        statement.bindLong(14, application.isGeofencePositioning() ? 1 : 0);
        statement.bindLong(15, application.getNativeActivationTime());
    }

    /**
     * An empty tags array, an empty address or an empty venue id is stored as NULL. On load, tags
     * come back as an empty array through getTags, while address and venue id come back as null
     * instead of "".
     */
    protected static void addPlace(SQLiteStatement statement, ProximiioPlace place) {
        statement.bindString(1, place.getID());
        statement.bindString(2, place.getName());
        statement.bindDouble(3, place.getLat());
        statement.bindDouble(4, place.getLon());
        if (place.getTags() != null && place.getTags().length != 0) {
            // The tags are serialized to a JSON array string, which getTags parses back.
            statement.bindString(5, ProximiioJSONHelper.stringArrayToJSON(place.getTags()).toString());
        } else {
            statement.bindNull(5);
        }
        if(place.getAddress() != null && !place.getAddress().isEmpty()) {
            statement.bindString(6, place.getAddress());
        } else {
            statement.bindNull(6);
        }
        if(place.getIndoorAtlasVenueID() != null && !place.getIndoorAtlasVenueID().isEmpty()) {
            statement.bindString(7, place.getIndoorAtlasVenueID());
        } else {
            statement.bindNull(7);
        }

        // Nodes are stored as JSON text. NULL is stored when the list is null or empty, or when
        // the JSON helper returns null.
        if (place.getPathfindingNodes() != null && !place.getPathfindingNodes().isEmpty()) {
            JSONArray json = ProximiioJSONHelper.getPathfindingNodeJSON(place.getPathfindingNodes());
            if (json != null) {
                statement.bindString(8, json.toString());
            } else {
                statement.bindNull(8);
            }
        } else {
            statement.bindNull(8);
        }
    }

    /**
     * Binds all 15 floor columns. The optional values become NULL when absent, and an empty URL or
     * an empty anchor array is stored as NULL.
     */
    protected static void addFloor(SQLiteStatement statement, ProximiioFloor floor) {
        statement.bindString(1, floor.getID());
        statement.bindString(2, floor.getName());
        if(floor.getParentID() != null) {
            statement.bindString(3, floor.getParentID());
        } else {
            statement.bindNull(3);
        }
        if(floor.getIndoorAtlasFloorPlanID() != null) {
            statement.bindString(4, floor.getIndoorAtlasFloorPlanID());
        } else {
            statement.bindNull(4);
        }
        if(floor.getFloorPlanURL() != null && !floor.getFloorPlanURL().isEmpty()) {
            statement.bindString(5, floor.getFloorPlanURL());
        } else {
            statement.bindNull(5);
        }
        if(floor.getAnchors() != null && floor.getAnchors().length != 0) {
            // Anchors are stored as a JSON coordinate array, which loadFloors parses back with
            // jsonToCoordinates.
            JSONArray array = ProximiioJSONHelper.getCoordinateArrayJSON(floor.getAnchors());
            if(array != null) {
                statement.bindString(6, array.toString());
            } else {
                statement.bindNull(6);
            }
        } else {
            statement.bindNull(6);
        }

        // The floor number is a nullable Integer, and a null is kept as SQL NULL instead of a
        // number.
        if(floor.getFloorNumber() != null) {
            statement.bindLong(7, floor.getFloorNumber());
        } else {
            statement.bindNull(7);
        }

        // The plan geometry is written only for a floor that has a plan. loadFloors reads these
        // columns back only when the URL is non-empty and the anchors parse.
        if(floor.hasFloorPlan()) {
            statement.bindLong(8, floor.getFloorPlanFlipped() ? 1 : 0);
            statement.bindDouble(9, floor.getFloorPlanWidth());
            statement.bindDouble(10, floor.getFloorPlanHeight());
            statement.bindDouble(11, floor.getFloorPlanHeading());
            statement.bindDouble(12, floor.getFloorPlanSideWidth());
            statement.bindDouble(13, floor.getFloorPlanSideHeight());

            // Element 0 goes to floorPlanPivotLat and element 1 to floorPlanPivotLon. loadFloors
            // rebuilds the pair in the same order.
            double[] floorPlanPivot = floor.getFloorPlanPivot();
            if(floorPlanPivot != null) {
                statement.bindDouble(14, floorPlanPivot[0]);
                statement.bindDouble(15, floorPlanPivot[1]);
            } else {
                statement.bindNull(14);
                statement.bindNull(15);
            }
        } else {
            // Nulls every plan column, positions 8 through 15 (eight in all), so no bound value
            // from an earlier reuse of the statement is left in them.
            for(int i = 8; i < 16; i++) {
                statement.bindNull(i);
            }
        }
    }

    /**
     * Tags are stored as a JSON array string, or NULL when the array is empty.
     * exclusiveTrilateration is stored as 1 or 0.
     */
    protected static void addDepartment(SQLiteStatement statement, ProximiioDepartment department) {
        statement.bindString(1, department.getID());
        statement.bindString(2, department.getName());
        if(department.getParentID() != null) {
            statement.bindString(3, department.getParentID());
        } else {
            statement.bindNull(3);
        }
        if(department.getTags() != null && department.getTags().length != 0) {
            statement.bindString(4, ProximiioJSONHelper.stringArrayToJSON(department.getTags()).toString());
        } else {
            statement.bindNull(4);
        }
        statement.bindLong(5, department.isExclusiveTrilateration() ? 1 : 0);
    }

    /**
     * The input type is bound as its int so that loadInputs can decode it with InputType.fromInt.
     */
    protected static void addInput(SQLiteStatement statement, ProximiioInput input) {
        statement.bindString(1, input.getID());
        statement.bindString(2, input.getName());
        if(input.getParentID() != null) {
            statement.bindString(3, input.getParentID());
        } else {
            statement.bindNull(3);
        }
        statement.bindLong(4, input.getInputType().getInt());
        statement.bindDouble(5, input.getLat());
        statement.bindDouble(6, input.getLon());
        if(input.getFilter() != null) {
            // The filter JSON is built from the whole input object, not from getFilter alone. A
            // null result stores NULL.
            JSONObject beaconFilterJSON = ProximiioJSONHelper.getBeaconFilterJSON(input);
            if(beaconFilterJSON != null) {
                statement.bindString(7, beaconFilterJSON.toString());
            } else {
                statement.bindNull(7);
            }
        } else {
            statement.bindNull(7);
        }
    }

    /**
     * Binds the 11 geofence columns. A null enter time stays SQL NULL, and the offline output is
     * stored as the JSONObject's string form.
     */
    protected static void addGeofence(SQLiteStatement statement, ProximiioGeofence geofence) {
        statement.bindString(1, geofence.getID());
        statement.bindString(2, geofence.getName());
        if(geofence.getParentID() != null) {
            statement.bindString(3, geofence.getParentID());
        } else {
            statement.bindNull(3);
        }
        statement.bindDouble(4, geofence.getLat());
        statement.bindDouble(5, geofence.getLon());
        statement.bindDouble(6, geofence.getRadius());
        if(geofence.getAddress() != null && !geofence.getAddress().isEmpty()) {
            statement.bindString(7, geofence.getAddress());
        } else {
            statement.bindNull(7);
        }
        if(geofence.getEnterID() != null) {
            statement.bindString(8, geofence.getEnterID());
        } else {
            statement.bindNull(8);
        }
        // The enter time is a boxed value, so its absence can be stored as NULL and read back as
        // null in loadGeofences.
        if(geofence.getEnterTime() != null) {
            statement.bindLong(9, geofence.getEnterTime());
        } else {
            statement.bindNull(9);
        }
        if(geofence.getPolygon() != null) {
            JSONArray array = ProximiioJSONHelper.getCoordinateArrayJSON(geofence.getPolygon());
            if(array != null) {
                statement.bindString(10, array.toString());
            } else {
                statement.bindNull(10);
            }
        } else {
            statement.bindNull(10);
        }
        if(geofence.getOfflineOutput() != null) {
            statement.bindString(11, geofence.getOfflineOutput().toString());
        } else {
            statement.bindNull(11);
        }
    }

    /**
     * Expects a cursor over the applications table with columns in ALL_APPLICATION_COLUMNS order.
     * The cursor is closed in finally even if building an application throws, so the caller must
     * not reuse it afterwards.
     */
    protected void loadApplications(Cursor applicationsCursor) {
        try {
            while (applicationsCursor.moveToNext()) {
                service.addApplication(new ProximiioApplication(
                        applicationsCursor.getString(0),
                        applicationsCursor.getString(1),
                        applicationsCursor.getInt(2) != 0,
                        applicationsCursor.getInt(3) != 0,
                        applicationsCursor.getInt(4) != 0,
                        applicationsCursor.getString(5),
                        applicationsCursor.getString(6),
                        applicationsCursor.getInt(7) != 0,
                        ProximiioApplication.NativeAccuracy.fromInt(applicationsCursor.getInt(8)),
                        applicationsCursor.getInt(9) != 0,
                        applicationsCursor.getInt(10) != 0,
                        applicationsCursor.getInt(11) != 0,
                        applicationsCursor.getInt(12),
                        applicationsCursor.getInt(13) != 0,
                        applicationsCursor.getInt(14)
                ));
            }
        } finally {
            applicationsCursor.close();
        }
    }

    /**
     * A row whose nodes JSON cannot be parsed is logged and still added, with null nodes. One bad
     * column does not drop the place or stop the loop.
     */
    protected void loadPlaces(Cursor placesCursor) {
        try {
            while (placesCursor.moveToNext()) {
                String placeID = placesCursor.getString(0);
                String placeName = placesCursor.getString(1);
                double lat = placesCursor.getDouble(2);
                double lon = placesCursor.getDouble(3);
                String[] tags = getTags(placesCursor.getString(4));
                String address = placesCursor.getString(5);
                String indoorAtlasVenueId = placesCursor.getString(6);

                String nodesString = placesCursor.getString(7);

                ArrayList<ProximiioPathfindingNode> nodes = null;

                if (nodesString != null) {
                    try {
                        nodes = ProximiioJSONHelper.jsonToNodes(new JSONArray(nodesString));
                    } catch (JSONException e) {
                        Log.e(TAG, "Invalid JSON in database in place nodes! WTF! (" + nodesString + ")");
                        e.printStackTrace();
                    }
                }

                service.addNetworkObject(new ProximiioPlace(placeName, lat, lon, placeID, address, indoorAtlasVenueId, tags, nodes));
            }
        } finally {
            placesCursor.close();
        }
    }

    /**
     * Reads floors in ALL_FLOOR_COLUMNS order. Unreadable anchor JSON is logged and leaves anchors
     * null, which sends that row down the no-plan branch below.
     */
    protected void loadFloors(Cursor floorsCursor) {
        try {
            while (floorsCursor.moveToNext()) {
                String floorID = floorsCursor.getString(0);
                String floorName = floorsCursor.getString(1);
                String floorParentID = floorsCursor.getString(2);
                String floorIndoorAtlasFloorPlanID = floorsCursor.getString(3);
                String floorPlanURL = floorsCursor.getString(4);
                String anchorsString = floorsCursor.getString(5);
                double[][] anchors = null;
                if(anchorsString != null) {
                    try {
                        anchors = ProximiioJSONHelper.jsonToCoordinates(new JSONArray(anchorsString), true);
                    } catch (JSONException e) {
                        Log.e(TAG, "Invalid JSON in database in floor anchors! WTF! (" + anchorsString + ")");
                        e.printStackTrace();
                    }
                }
                Integer floorNumber = null;

                // The isNull check keeps a missing floor number as null instead of reading the
                // column as an int.
                if(!floorsCursor.isNull(6)) {
                    floorNumber = floorsCursor.getInt(6);
                }

                // Only a floor with a non-empty URL and parsed anchors gets the full plan
                // constructor. For example, a row with a URL but invalid anchor JSON has null
                // anchors and is built without a plan. The two constructors take id and name in
                // different argument positions.
                if(floorPlanURL == null || floorPlanURL.isEmpty() || anchors == null) {
                    service.addNetworkObject(new ProximiioFloor(floorName, floorIndoorAtlasFloorPlanID, floorPlanURL, floorParentID, floorID, anchors, floorNumber, false));
                } else {
                    // The plan sizes are stored as REAL but read as float to match the full
                    // ProximiioFloor constructor.
                    boolean floorPlanFlipped = floorsCursor.getInt(7) != 0;
                    float floorPlanWidth = floorsCursor.getFloat(8);
                    float floorPlanHeight = floorsCursor.getFloat(9);
                    float floorPlanHeading = floorsCursor.getFloat(10);
                    float floorPlanSideWidth = floorsCursor.getFloat(11);
                    float floorPlanSideHeight = floorsCursor.getFloat(12);

                    // The pivot pair is rebuilt from columns 13 and 14, in the same lat then lon
                    // order that addFloor wrote.
                    double[] floorPlanPivot = {
                            floorsCursor.getDouble(13),
                            floorsCursor.getDouble(14)
                    };

                    service.addNetworkObject(new ProximiioFloor(floorID, floorName, floorParentID, floorIndoorAtlasFloorPlanID, floorPlanURL, anchors, floorNumber, floorPlanFlipped, floorPlanWidth, floorPlanHeight, floorPlanHeading, floorPlanSideWidth, floorPlanSideHeight, floorPlanPivot));
                }
            }
        } finally {
            floorsCursor.close();
        }
    }

    /**
     * Reads departments in ALL_DEPARTMENT_COLUMNS order. Tags go through getTags, so a NULL or
     * unreadable tags column yields an empty array.
     */
    protected void loadDepartments(Cursor departmentCursor) {
        try {
            while (departmentCursor.moveToNext()) {
                String departmentID = departmentCursor.getString(0);
                String departmentName = departmentCursor.getString(1);
                String departmentParentID = departmentCursor.getString(2);
                String[] departmentTags = getTags(departmentCursor.getString(3));
                boolean exclusiveTrilateration = departmentCursor.getInt(4) != 0;

                service.addNetworkObject(new ProximiioDepartment(departmentName, departmentID, departmentParentID, departmentTags, exclusiveTrilateration));
            }
        } finally {
            departmentCursor.close();
        }
    }

    /**
     * Reads inputs in ALL_INPUT_COLUMNS order. A NULL or unreadable filter leaves beaconFilter
     * null, and the input is still added.
     */
    protected void loadInputs(Cursor inputsCursor) {
        try {
            while (inputsCursor.moveToNext()) {
                String inputID = inputsCursor.getString(0);
                String inputName = inputsCursor.getString(1);
                String inputParentID = inputsCursor.getString(2);
                // The type is decoded before the filter, because jsonToBeaconFilter needs it to
                // interpret the stored JSON.
                ProximiioInput.InputType inputType = ProximiioInput.InputType.fromInt(inputsCursor.getInt(3));
                double lat = inputsCursor.getDouble(4);
                double lon = inputsCursor.getDouble(5);

                String beaconFilterString = inputsCursor.getString(6);
                ProximiioBeaconFilter beaconFilter = null;
                if (beaconFilterString != null) {
                    try {
                        beaconFilter = ProximiioJSONHelper.jsonToBeaconFilter(new JSONObject(beaconFilterString), inputType);
                    } catch (JSONException e) {
                        Log.e(TAG, "Invalid JSON in database in input beacon filter! WTF! (" + beaconFilterString + ")");
                        e.printStackTrace();
                    }
                }

                service.addNetworkObject(new ProximiioInput(inputName, inputParentID, inputID, inputType, lat, lon, beaconFilter));
            }
        } finally {
            inputsCursor.close();
        }
    }

    /**
     * Reads geofences in ALL_GEOFENCE_COLUMNS order. Each optional column is checked with isNull,
     * and unreadable JSON is logged and left null, so the geofence is still added.
     */
    protected void loadGeofences(Cursor geofencesCursor) {
        try {
            while (geofencesCursor.moveToNext()) {
                String geofenceID = geofencesCursor.getString(0);
                String geofenceName = geofencesCursor.getString(1);
                String geofenceParentID = geofencesCursor.getString(2);
                double lat = geofencesCursor.getDouble(3);
                double lon = geofencesCursor.getDouble(4);
                double radius = geofencesCursor.getDouble(5);
                String address = geofencesCursor.getString(6);
                String enterID = geofencesCursor.getString(7);

                Long enterTime = null;
                // Keeps the boxed enter time null when no entry was stored, matching how
                // addGeofence writes it.
                if(!geofencesCursor.isNull(8)) {
                    enterTime = geofencesCursor.getLong(8);
                }

                double[][] coordinates = null;
                if(!geofencesCursor.isNull(9)) {
                    String coordinatesString = geofencesCursor.getString(9);
                    if(coordinatesString != null) {
                        try {
                            coordinates = ProximiioJSONHelper.jsonToCoordinates(new JSONArray(coordinatesString), true);
                        } catch (JSONException e) {
                            Log.e(TAG, "Invalid JSON in database in floor coordinates! WTF! (" + coordinatesString + ")");
                            e.printStackTrace();
                        }
                    }
                }

                JSONObject offlineOutput = null;
                // Parses the text written by addGeofence from JSONObject.toString.
                if(!geofencesCursor.isNull(10)) {
                    try {
                        offlineOutput = new JSONObject(geofencesCursor.getString(10));
                    } catch (JSONException e) {
                        Log.e(TAG, "Invalid JSON in database in offline output! WTF! (" + geofencesCursor.getString(10) + ")");
                        e.printStackTrace();
                    }
                }

                service.addNetworkObject(new ProximiioGeofence(geofenceName, geofenceID, geofenceParentID, lat, lon, radius, coordinates, address, enterID, enterTime, offlineOutput));
            }
        } finally {
            geofencesCursor.close();
        }
    }

    /**
     * Never returns null. A NULL column, a null result from the helper or unreadable JSON all
     * leave the empty array, so callers can iterate without checks. It is shared by places and
     * departments.
     */
    private String[] getTags(String tagsString) {
        String[] tags = new String[0];
        if (tagsString != null) {
            try {
                tags = ProximiioJSONHelper.jsonToStringArray(new JSONArray(tagsString));
                if(tags == null) {
                    tags = new String[0];
                }
            } catch (JSONException e) {
                Log.e(TAG, "Invalid JSON in database in place tags! WTF! (" + tagsString + ")");
                e.printStackTrace();
            }
        }
        return tags;
    }

}
