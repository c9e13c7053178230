/*
 * Thins, smooths and exports GPS tracks held as lists of GPoint, and computes whole-year
 * differences between dates. reduceGpsWithTolerance drives a recursive Douglas-Peucker pass that
 * marks kept indices in a shared boolean array. That pass uses orthogonalDistance to measure how
 * far each point lies from the chord between two kept points. smoothDataPoint and
 * simplifyFromDuration build new lists from their input, while writeGpx empties the coordinate
 * lists it is given once the file is written. getDiffYears builds both of its calendars through
 * getCalendar.
 */
package com.pririlio.onconnect.api.utils;

import android.content.Context;
import android.os.Environment;

import com.pririlio.onconnect.api.activity.GPoint;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DataUtils {

    /**
     * Returns the input list itself when the tolerance is zero or negative or there are fewer than
     * three points; otherwise it returns a new list with the kept points in their original order.
     */
    public static ArrayList<GPoint> reduceGpsWithTolerance(ArrayList<GPoint> points, double tolerance) {
        int nbPoints = points.size();
        // a NaN tolerance is not caught by this check and goes through the reduction
        if (tolerance <= 0 || nbPoints < 3) {
            return points;
        } else {
            boolean[] point_in_use = new boolean[nbPoints];
            // inner points start as not in use
            for (int i = 1; i < nbPoints - 1; i++)
                point_in_use[i] = false;
            // the first and last points are always kept
            point_in_use[0] = true;
            point_in_use[nbPoints - 1] = true;
            // The recursion only ever sets entries to true, so an index that bounds two sub-ranges
            // is still kept once.
            douglasPeuckerReduction(points, point_in_use, tolerance, 0, nbPoints - 1);
            // the points kept by the reduction
            ArrayList<GPoint> simplePoints = new ArrayList<GPoint>(nbPoints);
            for (int i = 0; i < nbPoints; i++) {
                if (point_in_use[i])
                    simplePoints.add(points.get(i));
            }
            return simplePoints;
        }
    }

    // DOUGLAS PEUCKER FRM LAT LON DATA
    private static void douglasPeuckerReduction(ArrayList<GPoint> points,
                                                boolean[] point_in_use, double tolerance, int first, int last) {
        // Marks the interior point farthest from the first–last chord if that distance exceeds the
        // tolerance, then repeats on both halves; a range with no interior point stops here. For
        // example, with first 0, last 4 and interior distances 0.2, 0.9 and 0.1 against tolerance
        // 0.5, index 2 is kept and the ranges 0–2 and 2–4 are searched next.
        if (last <= first + 1)
            return;

        double maxDistance = 0;
        int indexFarthest = 0;

        GPoint f_point = points.get(first);
        GPoint l_point = points.get(last);
        for (int i = first + 1; i < last; i++) {

            double distance = orthogonalDistance(points.get(i), f_point, l_point);
            // The strict comparison keeps the lowest index on ties, and a NaN distance is never
            // chosen.
            if (distance > maxDistance) {
                maxDistance = distance;
                indexFarthest = i;
            }
        }

        // When no interior distance exceeds the tolerance, every interior point of this range
        // stays unmarked and is dropped from the result.
        if (maxDistance > tolerance) {
            point_in_use[indexFarthest] = true;
            douglasPeuckerReduction(points, point_in_use, tolerance, first, indexFarthest);
            douglasPeuckerReduction(points, point_in_use, tolerance, indexFarthest, last);
        }
    }

    /**
     * Treats latitude and longitude as flat x/y coordinates. The area is half the absolute cross
     * product of the triangle start, end, i_point, and the height over the base start–end is twice
     * that area divided by the base length. With start (0,0), end (0,2) and point (1,1), the area
     * is 1, the base is 2 and the result is 1. When start and end coincide, the base is zero and
     * the double division yields Infinity, or NaN if the area is zero too.
     */
    public static double orthogonalDistance(GPoint i_point, GPoint start, GPoint end) {
        double area = Math.abs(.5 * (1.0 * start.getLatitude() * end.getLongitude() + 1.0 * end.getLatitude()
                * i_point.getLongitude() + 1.0 * i_point.getLatitude() * start.getLongitude() - 1.0 * end.getLatitude()
                * start.getLongitude() - 1.0 * i_point.getLatitude() * end.getLongitude() - 1.0 * start.getLatitude()
                * i_point.getLongitude()));
        double bottom = Math.hypot(start.getLatitude() - end.getLatitude(),
                start.getLongitude() - end.getLongitude());

        double height = area / bottom * 2;

        return height;

    }

    /**
     * Returns a new list in which each point keeps its elapsed time, longitude and elevation from
     * point k. Its latitude is replaced by a total of preceding latitudes divided by a count, with
     * degree setting the window width.
     */
    public static ArrayList<GPoint> smoothDataPoint(ArrayList<GPoint> points, int degree) {
        int sum;
        ArrayList<GPoint> smoothPoint = new ArrayList<GPoint>();

        // Leading points: for k below degree - 1 the window is points 0..k, so with degree 3,
        // point 1 gets the total of points 1 and 0 divided by 2.
        for (int k = 0; k < degree - 1; k++) {
            sum = 0;

            for (int i = 0; i <= k; i++) {
                sum += points.get(k - i).getLatitude();
            }

            smoothPoint.add(new GPoint(points.get(k).getElapsedTime(), sum / (k + 1), points.get(k)
                    .getLongitude(), points.get(k).getElevation()));
        }

        // Full windows: point k takes the degree points ending at k, so with degree 3, point 5
        // uses points 5, 4 and 3 divided by 3.
        for (int k = degree - 1; k < points.size() - degree + 1; k++) {
            sum = 0;

            for (int i = 0; i < degree; i++) {
                sum += points.get(k - i).getLatitude();
            }

            smoothPoint.add(new GPoint(points.get(k).getElapsedTime(), sum / degree, points.get(k)
                    .getLongitude(), points.get(k).getElevation()));
        }

        // Trailing points: for each k from size - degree + 1 onward, the k points from k down to 1
        // are added and divided by k; with 10 points and degree 3 this starts at k = 8.
        for (int k = points.size() - degree + 1; k < points.size(); k++) {
            sum = 0;

            for (int i = 0; i < k; i++) {
                sum += points.get(k - i).getLatitude();
            }

            smoothPoint.add(new GPoint(points.get(k).getElapsedTime(), sum / k, points.get(k)
                    .getLongitude(), points.get(k).getElevation()));
        }

        return smoothPoint;
    }

    /**
     * @param duration (sec)
     */
    public static ArrayList<GPoint> simplifyFromDuration(ArrayList<GPoint> points, int duration) {
        // The target grows by 100 points per full hour of duration: 5400 s gives 100 + 1 * 100 =
        // 200.
        int nb_elements_targeted = 100 + (duration / 3600) * 100;
        // Both operands are ints, so the step is a whole number. With a target of 200, 450 points
        // give a step of 2, while any count under 400 gives 1 or 0 and returns the input
        // unchanged.
        double stepConstant = points.size() / nb_elements_targeted;
        if (stepConstant <= 1)
            return points;
        else {
            ArrayList<GPoint> simplePoints = new ArrayList<GPoint>();
            double i = 0;
            // Takes every step-th point from index 0, so step 2 over 450 points keeps indices 0,
            // 2, ..., 448.
            while (i < points.size()) {
                simplePoints.add(points.get((int) i));
                i += stepConstant;
            }
            return simplePoints;
        }

    }

    // writes the coordinates as GPX waypoints into the app's external data folder
    public static void writeGpx(Context ct, ArrayList<Float> latitudes, ArrayList<Float> longitudes,
                            String fileName) {

        try {
            // The file goes to Android/data/<package name> under external storage. mkdir creates
            // only that last folder, and FileWriter truncates any existing file of the same name.
            String pack = ct.getApplicationContext().getPackageName();
            File sdCard = Environment.getExternalStorageDirectory();
            File dir = new File(sdCard.getAbsolutePath() + "/Android/data/" + pack);
            if (!dir.exists())
                dir.mkdir();

            File file = new File(dir, fileName + ".gpx");
            file.createNewFile();

            FileWriter fw = new FileWriter(file);
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write("<?xml version=\"1.0\"?><gpx version=\"1.0\" creator=\"ExpertGPS 1.1 - http://www.topografix.com\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://www.topografix.com/GPX/1/0\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd\">");
            // Each waypoint pairs latitudes.get(i) with longitudes.get(i), so longitudes must hold
            // at least as many entries as latitudes.
            for (int i = 0; i < latitudes.size(); i++) {
                bw.write("<wpt lat=\"" + latitudes.get(i) + "\" lon=\"" + longitudes.get(i) + "\"></wpt>");
            }

            bw.write("</gpx>");
            bw.close();

            // This empties the caller's own lists, and only after a complete write, because an
            // IOException jumps straight to the catch.
            latitudes.clear();
            longitudes.clear();

        } catch (IOException e) {
            // Failures are only printed, so callers get no signal that the file was not written.
            e.printStackTrace();
        }

    }


    /**
     * Get Calendar from a date
     */
    private static Calendar getCalendar(Date date) {
        // Uses the default time zone with a French locale.
        Calendar cal = Calendar.getInstance(Locale.FRANCE);
        cal.setTime(date);
        return cal;
    }

    /**
     * Get the difference in years between two dates
     */
    public static int getDiffYears(Date d1, Date d2) {
        Calendar a = getCalendar(d1);
        Calendar b = getCalendar(d2);
        // Counts whole years from d1 to d2. The raw year difference drops by one when d2's month
        // and day fall earlier in the year than d1's, so ten calendar years apart but one day
        // short of the anniversary gives 9.
        int diff = b.get(Calendar.YEAR) - a.get(Calendar.YEAR);
        if (a.get(Calendar.MONTH) > b.get(Calendar.MONTH) ||
                (a.get(Calendar.MONTH) == b.get(Calendar.MONTH) && a.get(Calendar.DATE) > b.get(Calendar.DATE))) {
            diff--;
        }
        return diff;
    }
}
