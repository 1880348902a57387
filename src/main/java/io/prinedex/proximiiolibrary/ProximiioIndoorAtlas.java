/*
 * Wraps an IndoorAtlas location manager and feeds its positions into the service. The constructor
 * passes the API key and secret in a Bundle, creates the manager and registers a listener. The
 * listener smooths each fix against the last forwarded position and its System.nanoTime stamp,
 * then hands it to the service as an INDOORATLAS event. setFloorPlanID clears that last position
 * so the next fix passes through unchanged. destroy releases the manager and drops the service, so
 * it must be the final call.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.indooratlas.android.sdk.IALocation;
import com.indooratlas.android.sdk.IALocationListener;
import com.indooratlas.android.sdk.IALocationManager;
import com.indooratlas.android.sdk.IALocationRequest;
import com.indooratlas.android.sdk.IARegion;

/**
 * IndoorAtlas integration class
 */
class ProximiioIndoorAtlas {
  /**
   * API key
   */
  private String apiKey;

  /**
   * API secret
   */
  private String apiSecret;

  /**
   * Floor plan ID
   */
  @Nullable
  private String floorPlanID;

  /**
   * IndoorAtlas instance
   */
  private IALocationManager indoorAtlas;

  /**
   * Prinedex.io Service class, or reference to is
   */
  @Nullable
  private ProximiioService service;

  /**
   * Last latitude
   */
  private Double lastLat;

  /**
   * Last longitude
   */
  private Double lastLon;

  /**
   * Last timestamp
   */
  private long lastTimestamp;

  /**
   * Maximum jump in m/s
   */
  private static final float MAX_JUMP = 2.0f;

  /**
   * Minimum travel time to begin smoothing location
   */
  private static final float MIN_TIME = 0.25f;

  /**
   * Maximum time to wait until override smoothing
   */
  private static final float CUTOFF_TIME = 1.0f;

  /**
   * Logging tag
   */
  private static final String TAG = "ProximiioIndoorAtlas";

  /**
   * Get IndoorAtlas API key
   * @return API key
   */
  protected String getApiKey() {
    return apiKey;
  }

  /**
   * Get IndoorAtlas API secret
   * @return API secret
   */
  protected String getApiSecret() {
    return apiSecret;
  }

  /**
   * The listener keeps lastLat, lastLon and lastTimestamp across callbacks, and setFloorPlanID
   * also resets them.
   */
  protected ProximiioIndoorAtlas(Context context, String apiKey, String apiSecret, @NonNull ProximiioService proximiioService) {
    Bundle bundle = new Bundle();
    bundle.putString("com.indooratlas.android.sdk.intent.extras.apiKey", apiKey);
    bundle.putString("com.indooratlas.android.sdk.intent.extras.apiSecret", apiSecret);

    this.apiKey = apiKey;
    this.apiSecret = apiSecret;
    service = proximiioService;
    indoorAtlas = IALocationManager.create(context, bundle);
    indoorAtlas.requestLocationUpdates(IALocationRequest.create(), new IALocationListener() {
      @Override
      public void onLocationChanged(IALocation location) {
        // Once destroy has cleared the service, fixes are dropped without touching the smoothing
        // state.
        if (service != null) {
          float[] res = new float[1];
          long nanosecondsTimeStamp = System.nanoTime();

          // The first fix, or the first after a floor plan reset, has nothing to compare against
          // and is taken as is.
          if (lastLat != null && lastLon != null) {
            Location.distanceBetween(lastLat, lastLon, location.getLatitude(), location.getLongitude(), res);
            // Gaps under one second turn the distance into a speed, with gaps under 0.25 s counted
            // as 0.25 s. At one second or more, res[0] stays a distance in meters and is compared
            // to MAX_JUMP directly. For example, 1 m in 0.1 s becomes 1 / 0.25 = 4 m/s.
            float deltaTimeInS = (nanosecondsTimeStamp - lastTimestamp) / 1000000000.0f;
            if (deltaTimeInS < CUTOFF_TIME) {
              if (deltaTimeInS < MIN_TIME) {
                deltaTimeInS = MIN_TIME;
              }
              res[0] /= deltaTimeInS;
            }
            // The move is scaled down so its speed is capped at MAX_JUMP: at 4 m/s the factor is 2
            // / 4 = 0.5, and the position moves halfway toward the new fix.
            if (res[0] > MAX_JUMP) {
              float factor = MAX_JUMP / res[0];

              lastLat += (location.getLatitude() - lastLat) * factor;
              lastLon += (location.getLongitude() - lastLon) * factor;
            } else {
              lastLat = location.getLatitude();
              lastLon = location.getLongitude();
            }
          } else {
            lastLat = location.getLatitude();
            lastLon = location.getLongitude();
          }

          // The stamp is updated even when the move was capped.
          lastTimestamp = nanosecondsTimeStamp;

          // The position may be smoothed, but the accuracy always comes from the raw fix.
          service.positionUpdate(lastLat, lastLon, location.getAccuracy(), ProximiioNetwork.GeofenceEventType.INDOORATLAS);
        }
      }
      @Override
      public void onStatusChanged(String provider, int status, Bundle extras) {
        // Known status codes are ignored, and only unrecognised ones are logged.
        switch (status) {
          case 0: {
            break;
          }
          case 1: {
            break;
          }
          case 2: {
            break;
          }
          case 10: {
            break;
          }
          case 11: {
            switch (extras.getInt("quality")) {
              case 0: {
                break;
              }
              case 1: {
                break;
              }
              case 2: {
                break;
              }
            }
            break;
          }
          default: {
            Log.w(TAG, "Unknown status: " + status);
          }
        }
      }
    });
  }

  protected void destroy() {
    indoorAtlas.destroy();
    indoorAtlas = null;
    service = null;
  }

  protected void setFloorPlanID(@NonNull String id) {
    lastLat = null;
    lastLon = null;

    // The manager is told about a region only when the ID changes, but the smoothing reset happens
    // on every call.
    if (!id.equals(floorPlanID)) {
      floorPlanID = id;

      indoorAtlas.setLocation(IALocation.from(IARegion.floorPlan(id)));
    }
  }
}
