/*
 * Computes the highest, lowest and average elevation across a list of GPoints, each in a single
 * pass. The maximum and minimum are seeded from the first point and compared against the rest. All
 * three methods return null for a null or empty list.
 */
package com.pririlio.onconnect.api.utils;

import com.pririlio.onconnect.api.activity.GPoint;

import java.util.List;

public class MeasuresMathsUtils {

    /**
     * Returns null for a null or empty list.
     */
    public static Integer getMaxElevation(List<GPoint> listElevation){
        Integer maxElevation = null;
        if (listElevation != null) {
            for (GPoint point : listElevation) {
                // Seeding from the first point needs no sentinel value, so tracks lying entirely
                // below zero still give the right maximum.
                if (maxElevation == null) {
                    maxElevation = point.getElevation();
                } else {
                    if (point.getElevation() > maxElevation) {
                        maxElevation = point.getElevation();
                    }
                }
            }
        }
        return maxElevation;
    }

    public static Integer getMinElevation(List<GPoint> listElevation){
        Integer minElevation = null;
        if (listElevation != null) {
            for (GPoint point : listElevation) {
                if (minElevation == null) {
                    minElevation = point.getElevation();
                } else {
                    // The strict comparison keeps the current minimum on ties.
                    if (point.getElevation() < minElevation) {
                        minElevation = point.getElevation();
                    }
                }
            }
        }
        return minElevation;
    }

    public static Double getAvgElevation(List<GPoint> listElevation) {
        double avgElevation = 0;
        if (listElevation != null && listElevation.size() > 0) {
            long total = 0;
            for (GPoint point : listElevation) {
                total += point.getElevation();
            }
            // Elevations 10, 20 and 30 give a total of 60 divided by a size of 3, so the method
            // returns 20.0.
            avgElevation = total / listElevation.size();
        } else {
            return null;
        }
        return avgElevation;
    }

}
