/*
 * Keeps an encrypted SQLCipher copy of applications, places, floors, departments, inputs and
 * geofences, opened with the auth key as its password, and mirrors each write into the in-memory
 * objects held by the service. Add methods try an insert and fall back to an update when the row
 * already exists. Firebase change events either ask the network layer to fetch the object or
 * delete its row and tell the service. Bulk network loads run between beginTransaction and
 * endTransaction or cancelTransaction, which record the centre and radius covered; checkUpdate
 * starts a new load as the position nears that edge.
 */
package io.prinedex.proximiiolibrary;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.support.annotation.Nullable;
import android.util.Log;

import net.sqlcipher.database.SQLiteConstraintException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

class ProximiioDatabase {
    /**
     * Shrinks the reload threshold to 90% of the loaded radius, so with a radius of 1000 a new
     * load starts once the position is 900 or more away from the centre.
     */
    private static final float DATABASE_UPDATE_RADIUS_SAFEZONE_MULTIPLIER = 0.10f;
    private static final String TAG = "ProximiioDatabase";
    protected String getAuthKey() {
        return authKey;
    }
    /**
     * Holds databaseHelper.firstInit() as read at the end of construction.
     */
    protected boolean isFirst() {
        return first;
    }
    private String authKey;
    private ProximiioService service;
    private ProximiioNetwork proximiioNetwork;
    private Context context;
    private SQLiteDatabase database;
    private ProximiioDatabaseHelper databaseHelper;
    /**
     * loading is set by beginTransaction or checkUpdate and cleared by endTransaction or
     * cancelTransaction; while it is true, checkUpdate starts no further load.
     */
    private boolean loading, first;
    protected boolean isLoading() {
        return loading;
    }
    /**
     * Centre and radius of the area last loaded, compared against Location.distanceBetween results
     * in meters. While all three are 0, any position is at or past the threshold in checkUpdate,
     * so its first call starts a load.
     */
    private double lat, lon, radius;
    
    /**
     * A null context only updates the fields, which the constructor uses when restoring a saved
     * location so it is not written back to storage.
     */
    private void setLocation(double lat, double lon, double radius, @Nullable Context context) {
        this.lat = lat;
        this.lon = lon;
        this.radius = radius;
        if(context != null) {
            ProximiioStorage.setDatabaseLocation(lat, lon, radius, context);
        }
    }
    
    protected ProximiioDatabase(Context context, String authKey, ProximiioService service, ProximiioNetwork proximiioNetwork) {
        this.authKey = authKey;
        this.service = service;
        this.proximiioNetwork = proximiioNetwork;
        this.context = context;
    
        // The SQLCipher native libraries must be loaded before the helper opens any database.
        SQLiteDatabase.loadLibs(context);
    
        databaseHelper = new ProximiioDatabaseHelper(context, service);
    
        String databaseToken = ProximiioStorage.getDatabaseToken(context);
        // A stored token that differs from the current auth key means the data was saved under
        // another key: the database is opened with the old token, its tables are cleared, it is
        // rekeyed to the new key and the stored state is wiped.
        if(databaseToken != null && !databaseToken.equals(authKey)) {
            database = databaseHelper.getWritableDatabase(databaseToken);
            databaseHelper.clear(database);
            database.changePassword(authKey);
            ProximiioStorage.clearDatabase(context);
            Log.w(TAG, "Auth key has changed, erasing data!");
        } else {
            database = databaseHelper.getWritableDatabase(authKey);
        }
    
        // On a first init the current key is stored as the token; otherwise the saved centre and
        // radius, stored as {lat, lon, radius}, are restored when present.
        if(databaseHelper.firstInit()) {
            ProximiioStorage.setDatabaseToken(authKey ,context);
        } else {
            double[] location = ProximiioStorage.getDatabaseLocation(context);
            if(location != null) {
                setLocation(location[0], location[1], location[2], null);
            }
        }
        this.first = databaseHelper.firstInit();
    }
    
    /**
     * Tries an insert first. If a row with the same key exists, the SQLiteConstraintException
     * turns it into an update and the service is told of an update instead of an add. The service
     * is only told after the database write succeeds; any other exception propagates and leaves
     * the service untouched. The five add methods below follow the same pattern.
     */
    protected void addApplication(ProximiioApplication application) {
        try {
            changedApplication(application, true);
            service.addApplication(application);
        } catch (SQLiteConstraintException e) {
            changedApplication(application, false);
            service.updateApplication(application);
        }
    }
    
    protected void addPlace(ProximiioPlace place) {
        try {
            changedPlace(place, true);
            service.addNetworkObject(place);
        } catch (SQLiteConstraintException e) {
            changedPlace(place, false);
            service.updateNetworkObject(place);
        }
    }
    
    protected void addFloor(ProximiioFloor floor) {
        try {
            changedFloor(floor, true);
            service.addNetworkObject(floor);
        } catch (SQLiteConstraintException e) {
            changedFloor(floor, false);
            service.updateNetworkObject(floor);
        }
    }
    
    protected void addDepartment(ProximiioDepartment department) {
        try {
            changedDepartment(department, true);
            service.addNetworkObject(department);
        } catch (SQLiteConstraintException e) {
            changedDepartment(department, false);
            service.updateNetworkObject(department);
        }
    }
    
    protected void addInput(ProximiioInput input) {
        try {
            changedInput(input, true);
            service.addNetworkObject(input);
        } catch (SQLiteConstraintException e) {
            changedInput(input, false);
            service.updateNetworkObject(input);
        }
    }
    
    protected void addGeofence(ProximiioGeofence geofence) {
        try {
            changedGeofence(geofence, true);
            service.addNetworkObject(geofence);
        } catch (SQLiteConstraintException e) {
            changedGeofence(geofence, false);
            service.updateNetworkObject(geofence);
        }
    }
    
    /**
     * The update methods write with the update statement only, with no insert fallback, then pass
     * the object to the service.
     */
    protected void updateApplication(ProximiioApplication application) {
        changedApplication(application, false);
        service.updateApplication(application);
    }
    
    protected void updatePlace(ProximiioPlace place) {
        changedPlace(place, false);
        service.updateNetworkObject(place);
    }
    
    protected void updateFloor(ProximiioFloor floor) {
        changedFloor(floor, false);
        service.updateNetworkObject(floor);
    }
    
    protected void updateDepartment(ProximiioDepartment department) {
        changedDepartment(department, false);
        service.updateNetworkObject(department);
    }
    
    protected void updateInput(ProximiioInput input) {
        changedInput(input, false);
        service.updateNetworkObject(input);
    }
    
    protected void updateGeofence(ProximiioGeofence geofence) {
        changedGeofence(geofence, false);
        service.updateNetworkObject(geofence);
    }
    
    /**
     * Writes only the enterID and enterTime columns of the geofence row whose id matches, leaving
     * its other columns as they are; the service is not notified.
     */
    protected void updateGeofenceEntered(ProximiioGeofence geofence) {
        ContentValues values;
        (values = new ContentValues(2)).put("enterID", geofence.getEnterID());
        values.put("enterTime", geofence.getEnterTime());
        
        database.update("Geofences", values, "id=?", new String[] { geofence.getID() });
    }
    
    /**
     * Compiles the helper's insert or update SQL, binds the object's fields through the static
     * helper, and executes. The finally block closes the statement even when execute throws the
     * constraint exception that addApplication catches. The other changed methods work the same
     * way.
     */
    private void changedApplication(ProximiioApplication application, boolean add) {
        SQLiteStatement statement = database.compileStatement(add ? databaseHelper.getInsertApplication() : databaseHelper.getUpdateApplication());
        ProximiioDatabaseHelper.addApplication(statement, application);
        try {
            statement.execute();
        } finally {
            statement.close();
        }
    }
    
    private void changedPlace(ProximiioPlace place, boolean add) {
        SQLiteStatement statement = database.compileStatement(add ? databaseHelper.getInsertPlace() : databaseHelper.getUpdatePlace());
        ProximiioDatabaseHelper.addPlace(statement, place);
        try {
            statement.execute();
        } finally {
            statement.close();
        }
    }
    
    private void changedFloor(ProximiioFloor floor, boolean add) {
        SQLiteStatement statement = database.compileStatement(add ? databaseHelper.getInsertFloor() : databaseHelper.getUpdateFloor());
        ProximiioDatabaseHelper.addFloor(statement, floor);
        try {
            statement.execute();
        } finally {
            statement.close();
        }
    }
    
    private void changedDepartment(ProximiioDepartment department, boolean add) {
        SQLiteStatement statement = database.compileStatement(add ? databaseHelper.getInsertDepartment() : databaseHelper.getUpdateDepartment());
        ProximiioDatabaseHelper.addDepartment(statement, department);
        try {
            statement.execute();
        } finally {
            statement.close();
        }
    }
    
    private void changedInput(ProximiioInput input, boolean add) {
        SQLiteStatement statement = database.compileStatement(add ? databaseHelper.getInsertInput() : databaseHelper.getUpdateInput());
        ProximiioDatabaseHelper.addInput(statement, input);
        try {
            statement.execute();
        } finally {
            statement.close();
        }
    }
    
    private void changedGeofence(ProximiioGeofence geofence, boolean add) {
        SQLiteStatement statement = database.compileStatement(add ? databaseHelper.getInsertGeofence() : databaseHelper.getUpdateGeofence());
        ProximiioDatabaseHelper.addGeofence(statement, geofence);
        try {
            statement.execute();
        } finally {
            statement.close();
        }
    }
    
    /**
     * Each delete method maps to its table name and returns whether a row was removed.
     */
    private boolean deleteApplication(String id) {
        return generalDelete("Applications", id);
    }
    
    private boolean deletePlace(String id) {
        return generalDelete("Places", id);
    }
    
    private boolean deleteFloor(String id) {
        return generalDelete("Floors", id);
    }
    
    private boolean deleteDepartment(String id) {
        return generalDelete("Departments", id);
    }
    
    private boolean deleteInput(String id) {
        return generalDelete("Inputs", id);
    }
    
    private boolean deleteGeofence(String id) {
        return generalDelete("Geofences", id);
    }
    
    /**
     * CREATE and UPDATE write nothing here but ask the network layer to fetch the application with
     * the same action. DELETE removes the row and tells the service only if a row was actually
     * removed. A null ID is logged and ignored.
     */
    protected void applicationChanged(String applicationId, ProximiioFirebase.EventAction action) {
        if(applicationId != null) {
            switch (action) {
                case CREATE:
                case UPDATE:
                    proximiioNetwork.getApplication(applicationId, action);
                    break;
                case DELETE:
                    if(deleteApplication(applicationId)) {
                        service.deleteApplication(applicationId);
                    }
                    break;
            }
        } else {
            Log.e(TAG, "Application config change with a null ID!");
        }
    }
    
    /**
     * Same rules as applicationChanged. An event type not listed below leaves deleted false, so
     * nothing is reported.
     */
    protected void networkObjectChanged(String networkObjectId, ProximiioFirebase.EventType type, ProximiioFirebase.EventAction action) {
        if(networkObjectId != null) {
            switch (action) {
                case CREATE:
                case UPDATE:
                    // The event type's object type tells the network layer which kind of object to
                    // fetch.
                    proximiioNetwork.getSingle(networkObjectId, type.getObjectType(), action);
                    break;
                case DELETE:
                    boolean deleted = false;
                    ProximiioNetworkObject networkObject = null;
                    switch (type) {
                        case PLACE:
                            deleted = deletePlace(networkObjectId);
                            break;
                        case FLOOR:
                            deleted = deleteFloor(networkObjectId);
                            break;
                        case DEPARTMENT:
                            deleted = deleteDepartment(networkObjectId);
                            break;
                        case INPUT:
                            deleted = deleteInput(networkObjectId);
                            break;
                        case GEOFENCE:
                            deleted = deleteGeofence(networkObjectId);
                            break;
                    }
                    // When the row existed, the object is removed from the service's memory and a
                    // DELETE dataChanged event carries the removed object. If memory had no such
                    // ID, only an error is logged.
                    if(deleted) {
                        if((networkObject = service.deleteNetworkObject(networkObjectId, type.getObjectType())) != null) {
                            service.dataChanged(type.getObjectType(), ProximiioFirebase.EventAction.DELETE, networkObject);
                        } else {
                            Log.e(TAG, "Received ProximiioNetworkObject delete but no corresponding ID was found in RAM!");
                        }
                    }
                    break;
            }
        } else {
            Log.e(TAG, "Config change with a null ID!");
        }
    }
    
    /**
     * Reads every row of each table, since all selection arguments are null. Applications are
     * loaded and announced through applicationsLoaded before any network object table is read.
     */
    protected void load() {
        databaseHelper.loadApplications(database.query("Applications", ProximiioDatabaseHelper.ALL_APPLICATION_COLUMNS, null, null, null, null, null));
        service.applicationsLoaded();
        databaseHelper.loadPlaces(database.query("Places", ProximiioDatabaseHelper.ALL_PLACE_COLUMNS, null, null, null, null, null));
        databaseHelper.loadFloors(database.query("Floors", ProximiioDatabaseHelper.ALL_FLOOR_COLUMNS, null, null, null, null, null));
        databaseHelper.loadDepartments(database.query("Departments", ProximiioDatabaseHelper.ALL_DEPARTMENT_COLUMNS, null, null, null, null, null));
        databaseHelper.loadInputs(database.query("Inputs", ProximiioDatabaseHelper.ALL_INPUT_COLUMNS, null, null, null, null, null));
        databaseHelper.loadGeofences(database.query("Geofences", ProximiioDatabaseHelper.ALL_GEOFENCE_COLUMNS, null, null, null, null, null));
    }
    
    /**
     * Sets loading, turns off synchronous writes and locking for the bulk insert, then opens the
     * transaction. Each call must be followed by an endTransaction or cancelTransaction, which
     * restore both settings.
     */
    protected void beginTransaction() {
        loading = true;
        database.execSQL("PRAGMA synchronous=OFF");
        database.setLockingEnabled(false);
        database.beginTransaction();
    }
    
    /**
     * Commits and records the given centre and radius as the covered area.
     */
    protected void endTransaction(double lat, double lon, double radius, Context context) {
        endTransaction(true, lat, lon, radius, context);
    }
    
    /**
     * Commits without a location and marks the stored database as complete instead.
     */
    protected void endTransaction(Context context) {
        endTransaction(false, 0, 0, 0, context);
    }
    
    /**
     * Rolls back a load that failed with no retry, so later writes are not held in its
     * transaction and a later load can start.
     */
    protected void cancelTransaction() {
        // Ending without setTransactionSuccessful rolls back every write made since
        // beginTransaction.
        database.endTransaction();
        database.setLockingEnabled(true);
        database.execSQL("PRAGMA synchronous=NORMAL");
        loading = false;
    }
    
    /**
     * Commits, restores locking and synchronous=NORMAL, clears loading, then saves the location or
     * the complete flag before telling the service that the items are loaded.
     */
    private void endTransaction(boolean updateLocation, double lat, double lon, double radius, Context context) {
        database.setTransactionSuccessful();
        database.endTransaction();
        database.setLockingEnabled(true);
        database.execSQL("PRAGMA synchronous=NORMAL");
        loading = false;
        
        if(updateLocation) {
            setLocation(lat, lon, radius, context);
        } else {
            ProximiioStorage.setDatabaseComplete(true, context);
        }
        service.itemsLoaded();
    }
    
    /**
     * Example: with radius 500 the threshold is 500 - 50 = 450, so a position 460 from the centre
     * starts a load. loading is set before the network call, so repeated position updates do not
     * start a second load until the transaction ends or is cancelled.
     */
    protected void checkUpdate(double newLat, double newLon) {
        if(!loading) {
            if(getDistance(newLat, newLon) >= radius - radius * DATABASE_UPDATE_RADIUS_SAFEZONE_MULTIPLIER) {
                loading = true;
                proximiioNetwork.load(newLat, newLon);
            }
        }
    }
    
    /**
     * Uses the full radius with an inclusive bound, not the reduced threshold of checkUpdate, so a
     * point 950 from the centre with radius 1000 is contained yet already triggers a reload.
     */
    protected boolean contains(double lat, double lon) {
        return getDistance(lat, lon) <= radius;
    }
    
    /**
     * distanceBetween writes the distance in meters into results[0]; one element suffices because
     * the bearings are not needed.
     */
    private double getDistance(double newLat, double newLon) {
        float[] results = new float[1];
        Location.distanceBetween(newLat, newLon, lat, lon, results);
        return results[0];
    }
    
    /**
     * The helper is closed before the file is deleted. With clear set, the stored state is wiped
     * and the file named ProximiioDatabase is removed; a failed deletion is only logged.
     */
    protected void destroy(boolean clear) {
        databaseHelper.close();
        if(clear) {
            ProximiioStorage.clearDatabase(context);
            if(!context.getDatabasePath("ProximiioDatabase").delete()) {
                Log.e(TAG, "Database deletion failed!");
            }
        }
    }

    /**
     * delete returns the number of rows affected, so true means at least one row with this id
     * existed.
     */
    private boolean generalDelete(String table, String id) {
        return database.delete(table, "id=?", new String[] { id }) != 0;
    }
}
