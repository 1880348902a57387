package io.prinedex.proximiiolibrary;

/**
 * @hide
 */

class ProximiioMath {

    /**
     * Mean Earth radius in kilometres, so toCartesian gives kilometres from the Earth's centre on
     * a spherical model.
     */
    private static final double R = 6371;

    protected static double[] toCartesian(double latitude, double longitude) {
        final double lat = Math.toRadians(latitude);
        final double lon = Math.toRadians(longitude);

        final double x = R * Math.cos(lat) * Math.cos(lon);
        final double y = R * Math.cos(lat) * Math.sin(lon);
        final double z = R *Math.sin(lat);
        return new double[]{x, y, z};
    }

    /**
     * Latitude and longitude of the direction from the centre, so a point inside the sphere, such
     * as an interpolated chord point, maps to the surface point above it.
     */
    protected static double[] fromCartesian(double x, double y, double z) {
        final double latitude = Math.toDegrees(Math.atan2(z, Math.hypot(x, y)));
        final double longitude = Math.toDegrees(Math.atan2(y, x));
        return new double[]{latitude, longitude};
    }

}
