package com.pririlio.onconnect.apiexternal.data.builder;

import com.pririlio.onconnect.apiexternal.data.adapter.APIDataAdapter;
import com.pririlio.onconnect.apiexternal.data.model.APIActivity;
import com.pririlio.onconnect.apiexternal.data.model.APIPoint;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Builds a GPX 1.1 document from an APIActivity: one track, one segment, one trkpt per point.
 * Values still at APIPoint.NONE are left out; the heart rate goes in a Garmin
 * TrackPointExtension.
 */
public class APIDataBuilderGPX extends APIDataBuilderBase implements APIDataBuilder {

    /*        CONSTANTS        */
    private static final String CREATOR = "ONConnect";
    private static final String NS_GPX = "http://www.topografix.com/GPX/1/1";
    private static final String NS_TPX = "http://www.garmin.com/xmlschemas/TrackPointExtension/v1";

    /*     CONSTRUCTORS    */
    public APIDataBuilderGPX(APIDataAdapter adapter){
        super(adapter);
    }

    /*    METHODS    */
    /**
     * Latitude and longitude are written in degrees as stored in the point, the elevation in
     * metres and times in ISO 8601 UTC, e.g. 2017-03-05T08:30:12Z.
     */
    @Override
    public String buildData(APIActivity activity) throws Exception {
        // SimpleDateFormat is not thread-safe, so each build makes its own
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // Without this the literal 'Z' suffix would label local time as UTC.
        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        StringBuilder gpx = new StringBuilder();
        gpx.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        // The gpxtpx prefix is declared on the root because the heart rate extension of every
        // point uses it.
        gpx.append("<gpx version=\"1.1\" creator=\"").append(CREATOR).append("\" xmlns=\"").append(NS_GPX)
                .append("\" xmlns:gpxtpx=\"").append(NS_TPX).append("\">\n");
        // getDate is in milliseconds since the epoch, which Date takes as it is.
        gpx.append(" <metadata>\n  <time>").append(isoFormat.format(new Date(activity.getDate())))
                .append("</time>\n </metadata>\n");
        gpx.append(" <trk>\n");
        // A GPX track name is optional, so a null name leaves the element out rather than writing
        // "null".
        if(activity.getTrack().getName() != null){
            gpx.append("  <name>").append(escape(activity.getTrack().getName())).append("</name>\n");
        }
        gpx.append("  <trkseg>\n");

        // Points are written in list order; an empty track still gives an empty trkseg.
        for(APIPoint point : activity.getTrack().getPoints()){
            gpx.append("   <trkpt");
            // A missing coordinate drops only its own attribute, e.g. a point with only a time
            // gives a bare <trkpt>.
            if(point.getLatitude() != APIPoint.NONE){
                gpx.append(" lat=\"").append(decimal(point.getLatitude())).append('"');
            }
            if(point.getLongitude() != APIPoint.NONE){
                gpx.append(" lon=\"").append(decimal(point.getLongitude())).append('"');
            }
            gpx.append(">\n");
            // The GPX schema puts ele before time inside trkpt, so keep this order.
            if(point.getElevation() != APIPoint.NONE){
                gpx.append("    <ele>").append(decimal(point.getElevation())).append("</ele>\n");
            }
            if(point.getTime() != APIPoint.NONE){
                gpx.append("    <time>").append(isoFormat.format(new Date(point.getTime()))).append("</time>\n");
            }
            // The schema requires extensions to be the last child of trkpt.
            if(point.getHeartrate() != APIPoint.NONE){
                gpx.append("    <extensions>\n     <gpxtpx:TrackPointExtension>\n      <gpxtpx:hr>")
                        .append(point.getHeartrate())
                        .append("</gpxtpx:hr>\n     </gpxtpx:TrackPointExtension>\n    </extensions>\n");
            }
            gpx.append("   </trkpt>\n");
        }

        gpx.append("  </trkseg>\n </trk>\n</gpx>\n");
        return gpx.toString();
    }

    /*    PRIVATE METHODS    */
    /**
     * Plain decimal text of a float, never in exponent form (0.0005 gives "0.0005", not "5.0E-4").
     */
    private static String decimal(float value){
        // Going through Float.toString keeps the float's shortest digits: 48.1f gives "48.1", not
        // the long binary expansion that new BigDecimal(double) would give.
        return new BigDecimal(Float.toString(value)).toPlainString();
    }

    /**
     * Escapes the characters XML reserves in text.
     */
    private static String escape(String text){
        // & is replaced first so that the & of the entities added after it is not escaped a second
        // time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
