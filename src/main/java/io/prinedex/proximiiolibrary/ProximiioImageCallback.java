/*
 * Declares callbacks that receive either a floor plan bitmap with its size and pivot, or a failure
 * signal.
 */
package io.prinedex.proximiiolibrary;

import android.graphics.Bitmap;

// Floor plan image callback
public interface ProximiioImageCallback {
    void loaded(Bitmap floorImageBitmap, float floorWidthM, float floorHeightM, double[] floorPivot);
    void failed();
}
