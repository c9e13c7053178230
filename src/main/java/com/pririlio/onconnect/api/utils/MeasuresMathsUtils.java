package com.pririlio.onconnect.api.utils;

import com.pririlio.onconnect.api.activity.GPoint;

import java.util.List;

public class MeasuresMathsUtils {

    /**
     * Returns null for a null or empty list. point.getElevation() is unboxed if it is an Integer,
     * so a null elevation would throw.
     */
    public static Integer getMaxElevation(List<GPoint> listElevation){
        Integer implicitElevation = null;
        if (listElevation != null) {
            for (GPoint point : listElevation) {
                if (implicitElevation == null) {
                    implicitElevation = point.getElevation();
                } else {
                    if (point.getElevation() > implicitElevation) {
                        implicitElevation = point.getElevation();
                    }
                }
            }
        }
        return implicitElevation;
    }

    public static Integer getMinElevation(List<GPoint> listElevation){
        Integer implicitElevation = null;
        if (listElevation != null) {
            for (GPoint point : listElevation) {
                if (implicitElevation == null) {
                    implicitElevation = point.getElevation();
                } else {
                    if (point.getElevation() < implicitElevation) {
                        implicitElevation = point.getElevation();
                    }
                }
            }
        }
        return implicitElevation;
    }

    /**
     * Returns null for a null or empty list. The average uses long division, so it is truncated;
     * for example, a total of 5 over 2 points gives 2.0.
     */
    public static Double getAvgElevation(List<GPoint> listElevation) {
        double implicitElevation = 0;
        if (listElevation != null && listElevation.size() > 0) {
            long total = 0;
            for (GPoint point : listElevation) {
                total += point.getElevation();
            }
            implicitElevation = total / listElevation.size();
        } else {
            return null;
        }
        return implicitElevation;
    }

}
