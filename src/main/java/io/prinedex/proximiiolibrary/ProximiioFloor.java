package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.support.annotation.Nullable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Arrays;

/**
 * Floor class
 */
public class ProximiioFloor extends ProximiioNetworkObject {
  /**
   * Comparators for floors
   */
  public static class Comparator implements java.util.Comparator<ProximiioFloor> {
    /**
     * Orders floors by ascending floor number. Floors without a number sort before numbered ones,
     * and two unnumbered floors compare equal.
     */
    @Override
    public int compare(ProximiioFloor lhs, ProximiioFloor rhs) {
      Integer lhsNumber = lhs.getFloorNumber();
      Integer rhsNumber = rhs.getFloorNumber();

      if (lhsNumber != null && rhsNumber != null) {
        return lhsNumber - rhsNumber;
      } else if (lhsNumber != null) {
        return 1;
      }
      else if (rhsNumber != null) {
        return -1;
      }

      return 0;
    }
  }
  /**
   * URL to image to use for floor plan
   */
  @Nullable
  private String floorPlanURL;

  /**
   * IndoorAtlas FloorPlan ID
   */
  @Nullable
  private String indoorAtlasFloorPlanID;

  /**
   * Anchors for floor plan
   */
  @Nullable
  private double[][] anchors;

  /**
   * Width of floor plan (meters)
   */
  private float floorPlanWidth;

  /**
   * Height of floor plan (meters)
   */
  private float floorPlanHeight;

  /**
   * Floor plan heading (degrees)
   */
  private float floorPlanHeading;

  /**
   * Floor plan pivot point
   */
  @Nullable
  private double[] floorPlanPivot;

  /**
   * Width of side of floor plan
   */
  private float floorPlanSideWidth;

  /**
   * Height of side of floor plan
   */
  private float floorPlanSideHeight;

  /**
   * Floor plan flip state
   */
  private boolean floorPlanFlipped;

  /**
   * Number of floor or null
   */
  @Nullable
  private Integer floorNumber;

  /**
   * Maximum dimension to rescale floor plan
   */
  private static final int MAX_FLOORPLAN_DIMENSION = 750;

  /**
   * Log tag
   */
  private static final String TAG = "ProximiioFloor";

  /**
   * Enable extended logging
   */
  private static final boolean LOGGING = false;

  /**
   * Target for Picasso to use for image download
   */
  @Nullable
  private Target target = null;

  /**
   * Get floor plan URL
   * @return URL or null
   */
  @Nullable
  public String getFloorPlanURL() {
    return floorPlanURL;
  }

  /**
   * Get IndoorAtlas Floor plan ID
   * @return ID or null
   */
  @Nullable
  public String getIndoorAtlasFloorPlanID() {
    return indoorAtlasFloorPlanID;
  }

  /**
   * Get anchors
   * @return Anchors or null
   */
  @Nullable
  public double[][] getAnchors() {
    if (anchors != null) {
      // Only the outer array is copied; each anchor row is still shared with this floor.
      return Arrays.copyOf(anchors, anchors.length);
    }
    return null;
  }

  /**
   * Get floor plan pivot
   * @return Floor plan pivot or null if no floor plan
   */
  @Nullable
  public double[] getFloorPlanPivot() {
    if (floorPlanPivot != null) {
      return Arrays.copyOf(floorPlanPivot, floorPlanPivot.length);
    }
    return null;
  }

  /**
   * Get floor plan side width
   * @return Side width
   */
  public float getFloorPlanSideWidth() {
    return floorPlanSideWidth;
  }

  /**
   * Get floor plan side height
   * @return Side height
   */
  public float getFloorPlanSideHeight() {
    return floorPlanSideHeight;
  }

  /**
   * Get floor plan width
   * @return Width
   */
  public float getFloorPlanWidth() {
    return floorPlanWidth;
  }

  /**
   * Get floor plan height
   * @return Height
   */
  public float getFloorPlanHeight() {
    return floorPlanHeight;
  }

  /**
   * Get floor plan heading
   * @return Heading
   */
  public float getFloorPlanHeading() {
    return floorPlanHeading;
  }

  /**
   * Get floor plan flipped state
   * @return True if floor plan is flipped
   */
  public boolean getFloorPlanFlipped() {
    return floorPlanFlipped;
  }

  /**
   * Get floor number
   * @return Floor number or null
   */
  @Nullable
  public Integer getFloorNumber() {
    return floorNumber;
  }

  /**
   * Request floor plan image
   * @param context Context to use
   * @param callback Callback for download
   * @return True if floor plan download was initiated, false if not
   */
  public boolean requestFloorPlanImage(Context context, final ProximiioImageCallback callback) {
    // A non-null target means a download is still running, so a second request is refused and
    // returns false. The field also keeps the target reachable, since Picasso holds targets only
    // weakly.
    if (hasFloorPlan() && target == null) {
      target = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
          // Ratio of vertical to horizontal pixels per meter, so only one axis is ever shrunk. A
          // 600x300 bitmap of a 20 m by 20 m plan gives 0.5, halving the width; a 300x600 bitmap
          // gives 2, so the height is scaled by 0.5 instead.
          float factorWidth = bitmap.getHeight() / floorPlanSideHeight / (bitmap.getWidth() / floorPlanSideWidth);
          float factorHeight = 1.0f;
          if (factorWidth > 1.0f) {
            factorHeight = 1.0f / factorWidth;
            factorWidth = 1.0f;
          }
          Matrix matrix = new Matrix();
          // The mirror is applied before the rotation, so it acts along the image's own axes.
          matrix.preScale(factorWidth * (floorPlanFlipped ? -1 : 1), factorHeight);
          matrix.postRotate(floorPlanHeading);
          bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
          // Loading finished, release the target
          target = null;
          callback.loaded(bitmap, floorPlanWidth, floorPlanHeight, getFloorPlanPivot());
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
          // Loading finished, release the target
          target = null;
          callback.failed();
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
          // Do nothing on preload
        }
      };
      // Images beyond 750 pixels are scaled down and smaller ones are left as they are. The aspect
      // correction in onBitmapLoaded works from whatever size arrives.
      Picasso.with(context).load(floorPlanURL).resize(MAX_FLOORPLAN_DIMENSION, MAX_FLOORPLAN_DIMENSION).onlyScaleDown().into(target);
    } else {
      return false;
    }
    return true;
  }

  /**
   * Check if floor has floor plan image
   * @return True if floor has a floor plan image
   */
  public boolean hasFloorPlan() {
    // A floor plan needs both a non-empty URL and anchors; if either is missing, no download is
    // started.
    return ((floorPlanURL != null && !floorPlanURL.isEmpty()) && anchors != null);
  }

  protected ProximiioFloor(String name,
                           @Nullable String indoorAtlasFloorPlanID,
                           @Nullable String floorPlanURL,
                           String placeID,
                           String id,
                           @Nullable double[][] anchors,
                           @Nullable Integer floorNumber,
                           boolean hasProperAnchors) {
    super(id, placeID, ObjectType.FLOORS, name);

    // Null geometry arguments leave those fields at their defaults. They are computed from the
    // anchors only when hasProperAnchors is set.
    init(indoorAtlasFloorPlanID, floorPlanURL, anchors, floorNumber, null, null, null, null, null, null, null);
    if (hasProperAnchors) {
      resolveAnchors();
    }
  }

  protected ProximiioFloor(String id,
                           String name,
                           String placeID,
                           @Nullable String indoorAtlasFloorPlanID,
                           String floorPlanURL,
                           double[][] anchors,
                           @Nullable Integer floorNumber,
                           boolean floorPlanFlipped,
                           float floorPlanWidth,
                           float floorPlanHeight,
                           float floorPlanHeading,
                           float floorPlanSideWidth,
                           float floorPlanSideHeight,
                           double[] floorPlanPivot) {
    super(id, placeID, ObjectType.FLOORS, name);

    init(indoorAtlasFloorPlanID, floorPlanURL, anchors, floorNumber, floorPlanFlipped, floorPlanWidth, floorPlanHeight, floorPlanHeading, floorPlanSideWidth, floorPlanSideHeight, floorPlanPivot);
  }

  @Override
  protected boolean update(ProximiioNetworkObject networkObject) {
    if (networkObject instanceof ProximiioFloor) {
      ProximiioFloor floor = (ProximiioFloor) networkObject;
      // Every geometry value is copied over, but the pivot only if the other floor has one.
      // Anchors are shared by reference, and a running image download is left untouched.
      init(floor.indoorAtlasFloorPlanID, floor.floorPlanURL, floor.anchors, floor.floorNumber, floor.floorPlanFlipped, floor.floorPlanWidth, floor.floorPlanHeight, floor.floorPlanHeading, floor.floorPlanSideWidth, floor.floorPlanSideHeight, floor.floorPlanPivot);
    }
    return super.update(networkObject);
  }

  /**
   * Null boxed arguments leave the current value unchanged. The ID, URL, anchors and floor number
   * are always overwritten, even with null.
   */
  private void init(String indoorAtlasFloorPlanID,
                    String floorPlanURL,
                    double[][] anchors,
                    Integer floorNumber,
                    @Nullable Boolean floorPlanFlipped,
                    @Nullable Float floorPlanWidth,
                    @Nullable Float floorPlanHeight,
                    @Nullable Float floorPlanHeading,
                    @Nullable Float floorPlanSideWidth,
                    @Nullable Float floorPlanSideHeight,
                    @Nullable double[] floorPlanPivot) {
    this.indoorAtlasFloorPlanID = indoorAtlasFloorPlanID;
    this.floorPlanURL = floorPlanURL;
    this.anchors = anchors;
    this.floorNumber = floorNumber;
    if (floorPlanFlipped != null) {
      this.floorPlanFlipped = floorPlanFlipped;
    }
    if (floorPlanWidth != null) {
      this.floorPlanWidth = floorPlanWidth;
    }
    if (floorPlanHeight != null) {
      this.floorPlanHeight = floorPlanHeight;
    }
    if (floorPlanHeading != null) {
      this.floorPlanHeading = floorPlanHeading;
    }
    if (floorPlanSideWidth != null) {
      this.floorPlanSideWidth = floorPlanSideWidth;
    }
    if (floorPlanSideHeight != null) {
      this.floorPlanSideHeight = floorPlanSideHeight;
    }
    if (floorPlanPivot != null) {
      this.floorPlanPivot = floorPlanPivot;
    }
  }

  /**
   * Derives the pivot, flip, side lengths, heading and bounding-box size from the anchors.
   * Requires at least four lat/lon anchors and reorders in place the array passed to the
   * constructor.
   */
  private void resolveAnchors() {
    if (anchors != null) {
      double[] temp;
      // Swapping the third and fourth anchors makes consecutive entries, wrapping from last to
      // first, form the edges the loop below walks.
      temp = anchors[3];
      anchors[3] = anchors[2];
      anchors[2] = temp;

      // Mean of the anchor coordinates; for example, (0,0), (0,2), (2,2), (2,0) gives (1,1).
      double[] pivot = new double[2];

      for(double[] anchor : anchors) {
        pivot[0] += anchor[0];
        pivot[1] += anchor[1];
      }

      pivot[0] /= anchors.length;
      pivot[1] /= anchors.length;

      floorPlanPivot = pivot;

      float results[] = new float[3];

      // distanceBetween fills meters, initial bearing and final bearing. The mean of the two
      // bearings approximates the bearing along the line.
      Location.distanceBetween(pivot[0], pivot[1], anchors[0][0], anchors[0][1], results);
      float bearingB = getAverage(results[1], results[2]);
      Location.distanceBetween(pivot[0], pivot[1], anchors[1][0], anchors[1][1], results);
      float bearingA = getAverage(results[1], results[2]);

      // Normalized to [0,360). A bearing of 10 to anchor 1 and 350 to anchor 0 gives 20, which is
      // not flipped; 300 and 30 gives 270, which is flipped.
      float delta = sanitizeAngle(bearingA - bearingB);
      floorPlanFlipped = delta >= 180.0f;

      floorPlanSideWidth = 0.0f;
      floorPlanSideHeight = 0.0f;
      floorPlanHeading = 0.0f;

      float[] angles = new float[anchors.length];

      for (int i = 0; i < anchors.length; ++i) {
        int nextIndex = i + 1;
        if (nextIndex >= anchors.length) {
          nextIndex = 0;
        }
        Location.distanceBetween(anchors[i][0], anchors[i][1], anchors[nextIndex][0], anchors[nextIndex][1], results);

        // Even edges (0 to 1, 2 to 3) count toward the width, odd edges toward the height.
        if (i % 2 == 0) {
          floorPlanSideWidth += results[0];
        } else {
          floorPlanSideHeight += results[0];
        }

        // This is the bearing expected for an unrotated plan's edge ending at anchor nextIndex: 90,
        // 180, 270, then 0 for the edge back to anchor 0. Flipped plans turn the even edges by 180. The
        // remainder is that edge's rotation.
        int orientationBase = nextIndex * 90;

        if (floorPlanFlipped && i % 2 == 0) {
          orientationBase += 180;
        }

        angles[i] = getAverage(results[1], results[2]) - orientationBase;
      }

      // With four anchors this averages opposite edges; for example, edges of 10, 6, 12 and 6 m
      // give 11 by 6.
      floorPlanSideWidth /= anchors.length * 0.5f;
      floorPlanSideHeight /= anchors.length * 0.5f;

      float orientationX = 0;
      float orientationY = 0;

      // Averaging unit vectors instead of raw angles keeps, for example, 359 and 1 near 0 rather
      // than 180.
      for (float a : angles) {
        orientationX += Math.cos(Math.toRadians(a));
        orientationY += Math.sin(Math.toRadians(a));
      }

      floorPlanHeading = (float) Math.toDegrees(Math.atan2(orientationY, orientationX));

      double[] minimaAnchor = new double[2];
      double[] maximaAnchor = new double[2];

      minimaAnchor[0] = Double.POSITIVE_INFINITY;
      minimaAnchor[1] = Double.POSITIVE_INFINITY;
      maximaAnchor[0] = Double.NEGATIVE_INFINITY;
      maximaAnchor[1] = Double.NEGATIVE_INFINITY;

      for (double[] anchor : anchors) {
        if (anchor[0] < minimaAnchor[0]) {
          minimaAnchor[0] = anchor[0];
        }
        if (anchor[1] < minimaAnchor[1]) {
          minimaAnchor[1] = anchor[1];
        }
        if (anchor[0] > maximaAnchor[0]) {
          maximaAnchor[0] = anchor[0];
        }
        if (anchor[1] > maximaAnchor[1]) {
          maximaAnchor[1] = anchor[1];
        }
      }

      // Width is the east-west span of the anchors' bounding box, measured at its minimum
      // latitude. Height is the north-south span.
      Location.distanceBetween(minimaAnchor[0], minimaAnchor[1], minimaAnchor[0], maximaAnchor[1], results);
      floorPlanWidth = results[0];
      Location.distanceBetween(minimaAnchor[0], minimaAnchor[1], maximaAnchor[0], minimaAnchor[1], results);
      floorPlanHeight = results[0];
    }
  }

  /**
   * Brings any finite angle into [0,360); for example, -30 becomes 330 and 725 becomes 5.
   */
  private float sanitizeAngle(float angle) {
    while (angle < 0.0f) {
      angle += 360.0f;
    }
    while (angle >= 360.0f) {
      angle -= 360.0f;
    }
    return angle;
  }

  private float getAverage(float l, float r) {
    return (l + r)  * 0.5f;
  }
}
