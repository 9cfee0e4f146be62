package com.solrodor.racingcourier.utility;

/**
 * Conversions between the WGS84 (GPS), GCJ02 (China survey) and BD09 (Baidu) coordinate systems,
 * and the point arithmetic of the heat-map hexagon grid. Every method returns {latitude, longitude}.
 */
public class GpsUtils {

    /** Krasovsky 1940 semi-major axis and eccentricity squared, the basis of GCJ02. */
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;
    private static final double X_PI = Math.PI * 3000.0 / 180.0;
    /** Metres per degree of latitude on the WGS84 equator radius. */
    private static final double METERS_PER_DEGREE = Math.PI * 6378137.0 / 180.0;

    public static double[] wgs84_To_Gcj02(double lat, double lon) {
        if (outOfChina(lat, lon)) {
            return new double[]{lat, lon};
        }
        double[] d = delta(lat, lon);
        return new double[]{lat + d[0], lon + d[1]};
    }

    /**
     * Inverse of wgs84_To_Gcj02 to within a few metres (the offset is taken at the GCJ02 point).
     */
    public static double[] gcj02_To_wgs84(double lat, double lon) {
        if (outOfChina(lat, lon)) {
            return new double[]{lat, lon};
        }
        double[] d = delta(lat, lon);
        return new double[]{lat - d[0], lon - d[1]};
    }

    public static double[] gcj02_To_Bd09(double lat, double lon) {
        double z = Math.sqrt(lon * lon + lat * lat) + 0.00002 * Math.sin(lat * X_PI);
        double theta = Math.atan2(lat, lon) + 0.000003 * Math.cos(lon * X_PI);
        return new double[]{z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065};
    }

    public static double[] bd09_To_Gcj02(double lat, double lon) {
        double x = lon - 0.0065, y = lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
        return new double[]{z * Math.sin(theta), z * Math.cos(theta)};
    }

    public static double[] wgs84_To_Bd09(double lat, double lon) {
        double[] gcj = wgs84_To_Gcj02(lat, lon);
        return gcj02_To_Bd09(gcj[0], gcj[1]);
    }

    public static double[] bd09_To_wgs84(double lat, double lon) {
        double[] gcj = bd09_To_Gcj02(lat, lon);
        return gcj02_To_wgs84(gcj[0], gcj[1]);
    }

    /**
     * Corner cornerIndex (0 to 5) of a hexagon of radius r metres centred on lat/lon. Corner i lies
     * at i * 60 degrees, counted anticlockwise from east, so corner 0 is due east.
     */
    public static double[] getTheHexagonLocation(double lat, double lon, int r, int cornerIndex) {
        return getTheHexagonLocationWithCorner(lat, lon, r, cornerIndex * 60);
    }

    /**
     * The point distance metres from lat/lon in the direction angleDeg, counted anticlockwise from
     * east (90 is north, -90 south). Flat-earth step, accurate over heat-map distances.
     */
    public static double[] getTheHexagonLocationWithCorner(double lat, double lon, double distance, int angleDeg) {
        double angle = Math.toRadians(angleDeg);
        double dLat = distance * Math.sin(angle) / METERS_PER_DEGREE;
        double dLon = distance * Math.cos(angle) / (METERS_PER_DEGREE * Math.cos(Math.toRadians(lat)));
        return new double[]{lat + dLat, lon + dLon};
    }

    private static boolean outOfChina(double lat, double lon) {
        return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    /**
     * GCJ02 offset {dLat, dLon} in degrees at a point.
     */
    private static double[] delta(double lat, double lon) {
        double dLat = transformLat(lon - 105.0, lat - 35.0);
        double dLon = transformLon(lon - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        magic = 1 - EE * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{dLat, dLon};
    }

    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLon(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;
    }
}
