/*
 * Keeps the device's user ID, login details, app value and cached database state in preferences,
 * with a static in-memory copy of each value. A getter reads preferences only while its static
 * copy is null and serves memory afterwards; a setter writes both, and the clear methods remove
 * one group of values at a time. setPreferences opens the store on first use, trying
 * SecurePreferences and falling back to plain private SharedPreferences when that constructor
 * throws IllegalStateException. All of this is static, so every caller in the process shares one
 * copy.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.securepreferences.SecurePreferences;

import java.util.UUID;

class ProximiioStorage {
    private static final String TAG = "ProximiioStorage";

    /**
     * A null here means not loaded yet or not stored; a missing value is read from preferences
     * again on each call.
     */
    @Nullable private static String token, email, password, id, app, databaseToken, databaseEventTimestamp;
    @Nullable private static Boolean databaseComplete;
    @Nullable private static Double databaseLat, databaseLon, databaseRadius;
    private static SharedPreferences preferences;
    
    /**
     * isNewUser must have at least one element; its first element is set to true only when a new
     * ID is generated and stored, and is otherwise left as the caller set it.
     */
    protected static String getID(@NonNull Context context, boolean[] isNewUser){
        if (id == null){
            setPreferences(context);
            id = preferences.getString("ID", null);

            if (id == null) {
                id = UUID.randomUUID().toString();
                preferences.edit().putString("ID", id).apply();
                isNewUser[0] = true;
            }
        }
        return id;
    }

    @Nullable
    protected static String getToken(@NonNull Context context){
        if (token == null){
            setPreferences(context);
            token = preferences.getString("token", null);
        }
        return token;
    }

    @Nullable
    protected static String[] getEmailPassword(@NonNull Context context){
        // Email and password load together; if either one is stored without the other the result
        // is null.
        if (email == null || password == null){
            setPreferences(context);
            email = preferences.getString("email", null);
            password = preferences.getString("password", null);
            if (email == null || password == null){
                return null;
            }
        }
            return new String[]{email, password};
    }

    @Nullable
    protected static String getDatabaseToken(@NonNull Context context){
        if (databaseToken == null){
            setPreferences(context);
            databaseToken = preferences.getString("databaseToken", null);
        }
        return databaseToken;
    }

    @Nullable
    protected static String getDatabaseEventTimestamp(@NonNull Context context){
        if (databaseEventTimestamp == null){
            setPreferences(context);
            databaseEventTimestamp = preferences.getString("databaseEventTimestamp", null);
        }
        return databaseEventTimestamp;
    }

    @Nullable
    protected static String getApp(@NonNull Context context){
        if (app == null){
            setPreferences(context);
            app = preferences.getString("app", null);
        }
        return app;
    }

    /**
     * defaultBool matters only on the first load, since the result is then cached; later calls
     * with another default get that first result.
     */
    protected static boolean getDatabaseComplete(@NonNull Context context, boolean defaultBool){
        if (databaseComplete == null){
            setPreferences(context);
            databaseComplete = preferences.getBoolean("databaseComplete", defaultBool);
        }
        return databaseComplete;
    }

    @Nullable
    protected static double[] getDatabaseLocation(@NonNull Context context){
        // Doubles are stored as raw long bits because SharedPreferences has no double type. Each
        // key is checked with contains first, so the getLong default of 0 is never used.
        if (databaseLat == null || databaseLon == null || databaseRadius == null){
            setPreferences(context);
            try {
                databaseLat = preferences.contains("databaseLat") ? Double.longBitsToDouble(preferences.getLong("databaseLat", 0)) : null;
                databaseLon = preferences.contains("databaseLon") ? Double.longBitsToDouble(preferences.getLong("databaseLon", 0)) : null;
                databaseRadius = preferences.contains("databaseRadius") ? Double.longBitsToDouble(preferences.getLong("databaseRadius", 0)) : null;
            }
            catch (ClassCastException ex){
                preferences.edit().remove("databaseLat").remove("databaseLon").remove("databaseRadius").apply();
                return null;
            }

            // If any of the three is missing the result is null, and the next call reloads because
            // one field is still null.
            if (databaseLat != null && databaseLon != null && databaseRadius != null) {
                return new double[]{databaseLat, databaseLon, databaseRadius};
            }
            else {
                return null;
            }
        }
        return new double[]{databaseLat, databaseLon, databaseRadius};
    }

    protected static void setToken(String value, @NonNull Context context){
        setPreferences(context);
        preferences.edit().putString("token", value).apply();
        token = value;
    }

    protected static void setEmailPassword(String stringEmail, String stringPassword, @NonNull Context context){
        setPreferences(context);
        preferences.edit().putString("email", stringEmail).putString("password", stringPassword).apply();
        email = stringEmail;
        password = stringPassword;
    }

    protected static void setDatabaseToken(String value, @NonNull Context context){
        setPreferences(context);
        preferences.edit().putString("databaseToken", value).apply();
        databaseToken = value;
    }

    protected static void setDatabaseEventTimestamp(String value, @NonNull Context context){
        setPreferences(context);
        preferences.edit().putString("databaseEventTimestamp", value).apply();
        databaseEventTimestamp = value;
    }

    protected static void setApp(String value, @NonNull Context context){
        setPreferences(context);
        preferences.edit().putString("app", value).apply();
        app = value;
    }

    protected static void setDatabaseComplete(boolean value, @NonNull Context context){
        setPreferences(context);
        preferences.edit().putBoolean("databaseComplete", value).apply();
        databaseComplete = value;
    }

    protected static void setDatabaseLocation(double lat, double lon, double radius, @NonNull Context context){
        setPreferences(context);
        // doubleToRawLongBits and longBitsToDouble round-trip exactly, so the values read back
        // equal the ones written.
        preferences.edit()
            .putLong("databaseLat", Double.doubleToRawLongBits(lat))
            .putLong("databaseLon", Double.doubleToRawLongBits(lon))
            .putLong("databaseRadius", Double.doubleToRawLongBits(radius))
            .apply();
        databaseLat = lat;
        databaseLon = lon;
        databaseRadius = radius;
    }

    /**
     * The store is opened once per process, with whichever context arrives first.
     */
    private static void setPreferences(@NonNull Context context){
        if (preferences == null){
            try {
                preferences = new SecurePreferences(context);
            }
            catch (IllegalStateException e){
                preferences = context.getSharedPreferences("ProximiioStorage", Context.MODE_PRIVATE);
            }
        }
    }

    protected static void clearDatabase(@NonNull Context context){
        setPreferences(context);
        // databaseToken is not part of this group and survives.
        preferences.edit().remove("databaseEventTimestamp").remove("databaseComplete").remove("databaseLat").remove("databaseLon").remove("databaseRadius").apply();
        databaseEventTimestamp = null;
        databaseComplete = null;
        databaseLat = null;
        databaseLon = null;
        databaseRadius = null;
    }

    protected static void clearLogin(@NonNull Context context){
        setPreferences(context);
        preferences.edit().remove("token").remove("email").remove("password").apply();
        token = null;
        email = null;
        password = null;
    }

    protected static void clearAccount(@NonNull Context context){
        setPreferences(context);
        // After this, the next getID makes a fresh UUID and reports a new user.
        preferences.edit().remove("ID").remove("app").apply();
        id = null;
        app = null;
    }
}
