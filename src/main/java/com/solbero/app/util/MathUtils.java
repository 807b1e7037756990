/*
 * Computes a bearing in degrees between two latitude/longitude points by iterating Vincenty's
 * inverse solution until the longitude difference on the auxiliary sphere settles, then taking
 * atan2 of the converged terms.
 */
package com.solbero.app.util;

import com.google.android.gms.maps.model.LatLng;

public class MathUtils {

    // Vincenty's inverse formula on the WGS84 ellipsoid; returns the final bearing in degrees
    public static double getAngle(LatLng point1, LatLng point2) {
        double lat1 = point1.latitude;
        double lon1 = point1.longitude;
        double lat2 = point2.latitude;
        double lon2 = point2.longitude;

        // difference in longitude, in radians
        double dLon = lon2 * 0.017453292519943295 - lon1 * 0.017453292519943295;

        // reduced latitudes (0.996647189328169 = 1 - flattening)
        double u1 = Math.atan(Math.tan(lat1 * 0.017453292519943295) * 0.996647189328169);
        double u2 = Math.atan(0.996647189328169 * Math.tan(lat2 * 0.017453292519943295));

        double cosU1 = Math.cos(u1);
        double cosU2 = Math.cos(u2);
        double sinU1 = Math.sin(u1);
        double sinU2 = Math.sin(u2);
        double cosU1cosU2 = cosU1 * cosU2;
        double sinU1sinU2 = sinU1 * sinU2;

        // lambda starts as the plain longitude difference and is refined on each pass; the loop
        // stops when its relative change drops below 1e-12 or after 20 passes, whichever comes
        // first.
        double lambda = dLon;
        int iteration = 0;
        double cosLambda = 0.0;
        double sinLambda = 0.0;
        while (iteration < 20) {
            cosLambda = Math.cos(lambda);
            sinLambda = Math.sin(lambda);
            double a = cosU2 * sinLambda;
            double b = cosU1 * sinU2 - sinU1 * cosU2 * cosLambda;
            double sinSigma = Math.sqrt(a * a + b * b);
            double cosSigma = sinU1sinU2 + cosU1cosU2 * cosLambda;
            double sigma = Math.atan2(sinSigma, cosSigma);
            double sinAlpha;
            // For identical points sinSigma is 0, so sinAlpha is set to 0 instead of dividing by
            // zero.
            if (sinSigma == 0.0) {
                sinAlpha = 0.0;
            } else {
                sinAlpha = cosU1cosU2 * sinLambda / sinSigma;
            }
            double cosSqAlpha = 1.0 - sinAlpha * sinAlpha;
            double cos2SigmaM;
            // cosSqAlpha is 0 when sinAlpha is ±1, as for a path along the equator; the guard
            // avoids a division by zero.
            if (cosSqAlpha == 0.0) {
                cos2SigmaM = 0.0;
            } else {
                cos2SigmaM = cosSigma - sinU1sinU2 * 2.0 / cosSqAlpha;
            }
            // 0.00020955066698943685 = flattening / 16, 0.0033528106718309896 = flattening
            double c = 0.00020955066698943685 * cosSqAlpha * ((4.0 - cosSqAlpha * 3.0) * 0.0033528106718309896 + 4.0);
            double lambdaNew = dLon + (1.0 - c) * 0.0033528106718309896 * sinAlpha
                    * (sigma + sinSigma * c * (cos2SigmaM + c * cosSigma * (2.0 * cos2SigmaM * cos2SigmaM + -1.0)));
            // When dLon is 0, lambdaNew stays 0 and this ratio is NaN, so the test never passes
            // and all 20 passes run; the result is still exact, e.g. point2 due north of point1
            // gives atan2(0, positive) = 0 degrees.
            if (Math.abs((lambdaNew - lambda) / lambdaNew) < 1e-12) {
                break;
            }
            iteration++;
            lambda = lambdaNew;
        }

        // sinLambda and cosLambda here come from the last loop pass, not from the final lambdaNew.
        double cosU1sinU2 = cosU1 * sinU2;
        // initial bearing, not used
        Math.atan2(cosU2 * sinLambda, cosU1sinU2 - sinU1 * cosU2 * cosLambda);
        return (float) ((float) Math.atan2(cosU1 * sinLambda, -sinU1 * cosU2 + cosU1sinU2 * cosLambda) * 57.29577951308232);
    }
}
