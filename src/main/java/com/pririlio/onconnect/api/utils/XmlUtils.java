/*
 * Turns a recorded activity and its user into one XML document, saves that document as a file in
 * the app's folder on external storage, and reads the file named "linkdata" back as raw bytes.
 * generateXmlForLinkData does the conversion. It resets the static serializer, opens the ACTIVITY
 * root, and then calls the private helpers addElement, addValue, addLocation and addPointInfo.
 * Those helpers write only into that shared serializer, so they work only while a document is
 * open. getFile builds the path for both write and convertFileToByteArray, so a document written
 * under the name "linkdata" is the one read back.
 */
package com.pririlio.onconnect.api.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Xml;
import android.widget.Toast;

import com.pririlio.onconnect.api.GUser;
import com.pririlio.onconnect.api.activity.GActivity;
import com.pririlio.onconnect.api.activity.GActivityHeader;
import com.pririlio.onconnect.api.activity.GDataStream;
import com.pririlio.onconnect.api.activity.GDataSummary;
import com.pririlio.onconnect.api.activity.GMeasure;
import com.pririlio.onconnect.api.activity.GPoint;
import com.pririlio.onconnect.api.activity.GTrack;
import com.pririlio.onconnect.api.activity.GValue;
import com.pririlio.onconnect.api.device.GDeviceInfo;
import com.pririlio.onconnect.api.protocol.ProtocolUtils;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class XmlUtils {

    private static final String TAG = XmlUtils.class.getSimpleName();

    private static final String TAG_ACTIVITY = "ACTIVITY";
    private static final String TAG_HEADER = "HEADER";
    private static final String TAG_HEADER_NAME = "NAME";
    private static final String TAG_HEADER_DATE = "DATE";
    private static final String TAG_HEADER_DURATION= "DURATION";
    private static final String TAG_HEADER_ELEVATION= "ELEVATION";
    private static final String TAG_HEADER_LDID= "LDID";
    private static final String TAG_HEADER_SPORTID= "SPORTID";
    private static final String TAG_HEADER_DEVICE= "DEVICE";
    private static final String TAG_HEADER_DEVICE_SN= "SN";
    private static final String TAG_HEADER_DEVICE_FIRMWARE= "FIRMWARE";
    private static final String TAG_HEADER_DEVICE_MODEL= "MODEL";
    private static final String TAG_HEADER_CONNECTOR= "CONNECTOR";
    private static final String TAG_SUMMARY = "SUMMARY";
    private static final String TAG_DATA = "DATA";
    private static final String TAG_MEASURE = "MEASURE";
    private static final String TAG_VALUE= "VALUE";
    private static final String ATTR_ELAPSED_TIME= "elapsed_time";
    private static final String ATTR_ID= "id";
    private static final String TAG_LOCATION= "LOCATION";
    private static final String TAG_LOCATION_LAT = "LATITUDE";
    private static final String TAG_LOCATION_LONG = "LONGITUDE";
    private static final String TAG_LOCATION_ELEV = "ELEVATION";

    private static final String TAG_TRACK= "TRACK";
    private static final String TAG_TRACK_LIBELLE = "LIBELLE";
    private static final String TAG_TRACK_DISTANCE = "DISTANCE";
    private static final String TAG_TRACK_DURATION = "DURATION";
    private static final String TAG_TRACK_ASCENDANT= "ASCENDANT";
    private static final String TAG_TRACK_DESCENDANT = "DESCENDANT";

    private static final int VALUE_CONNECTOR_ANDROID= 301;

    /**
     * Assigned a new serializer at the start of every generateXmlForLinkData call and used by
     * every helper. It is one static object shared by all calls, not one per document.
     */
    private static XmlSerializer mXmlSerializer ;

    /**
     * Reads the whole of linkdata.xml into memory in chunks of up to 8192 bytes. It returns null
     * on any IOException, which includes a missing file, since FileNotFoundException is an
     * IOException.
     */
    public static byte[] convertFileToByteArray(final Context context) {
        String nameFile = "linkdata";
        File file = getFile(context,nameFile);
        try {
            InputStream inputStream = new FileInputStream(file);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1)
            {
                // Only bytesRead bytes are copied, because the last read usually fills the buffer
                // only partly.
                output.write(buffer, 0, bytesRead);
            }
            return output.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }



    /**
     * The FileWriter creates or truncates the file before the XML is generated. If generation
     * throws, the exception propagates and the file is left empty.
     */
    public static void write (final Context context, final String name, final GActivity gActivity, final GUser user ) throws Exception {
        File file=getFile(context,name);
        file.createNewFile();

        FileWriter fw = new FileWriter(file);
        BufferedWriter bw = new BufferedWriter(fw);
        bw.write(generateXmlForLinkData(gActivity,user));
        Toast.makeText(context.getApplicationContext(),"XML saved at "+ file.getAbsolutePath(), Toast.LENGTH_LONG).show();
        bw.close();
    }



    /**
     * Resolves to <external storage>/Android/data/<package name>/<fileName>.xml, so callers pass
     * names without an extension. mkdir creates only the last folder, and its result is not
     * checked.
     */
    public static File getFile(final Context context,final String fileName){
            final String extStorageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
            File folder = new File(extStorageDirectory + "/Android/data/"+context.getApplicationContext().getPackageName());
            if (!folder.exists()) {
                folder.mkdir();
            }
            return new File(folder, fileName +".xml");

    }

    /**
     * Element order is fixed: HEADER, SUMMARY, DATA, TRACK. Each section is skipped when its part
     * of the activity is null. A summary with no tracks is written without its elevation values.
     */
    public static String generateXmlForLinkData(final GActivity gActivity, final GUser user) throws Exception {
        mXmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        mXmlSerializer.setOutput(writer);
        // Declares UTF-8 encoding and standalone="false" in the XML prolog.
        mXmlSerializer.startDocument("UTF-8", false);
        mXmlSerializer.startTag("",TAG_ACTIVITY);


        GActivityHeader header = gActivity.getActivityheader();
        GDataSummary summary = gActivity.getDataSummary();
        GDataStream dataStreams = gActivity.getDataStreams();
        GTrack gTrack = gActivity.getTracks();




        if(header!= null) {
            mXmlSerializer.startTag("",TAG_HEADER);
            SimpleDateFormat dateFormat= TimeUtils.dateTimeXmlFormat;
            // The next line assumes the formatted date is at least 24 characters long with a
            // four-digit offset in characters 22 to 23. A shorter string makes subSequence throw.
            String dateActiv = dateFormat.format(header.getDate());
            // insert a colon into the timezone offset (+0100 -> +01:00)
            String dateMod= dateActiv.subSequence(0,22) + ":" + dateActiv.subSequence(22,24);
            addElement(TAG_HEADER_NAME,header.getName());
            addElement(TAG_HEADER_DATE,dateMod);
            // A zero duration is written as 1, so 0 becomes "1" and 45 stays "45". Negative values
            // pass through unchanged.
            int duration = header.getDuration();
            if(duration == 0)
                duration = 1;
            addElement(TAG_HEADER_DURATION,String.valueOf( duration));
            // The first track point, if there is one, serves as the header location. An empty
            // point list writes no LOCATION here.
            if(gTrack != null) {
                List<GPoint> listPt=gActivity.getTracks().getListPoint();
                if(listPt.size()>0)
                    addLocation(listPt.get(0));
            }

            // user must be non-null whenever a header exists, because its ldid is read here and
            // again in the TRACK summary.
            addElement(TAG_HEADER_LDID,user.getLdid());
            addElement(TAG_HEADER_SPORTID,String.valueOf(header.getSportId()));

            GDeviceInfo deviceInfo = gActivity.getDeviceInfo();

            // The model id must be a decimal integer string. For example, "12" gives 12, while
            // empty or null leaves 0, and "abc" throws NumberFormatException out of this method.
            int idModel = 0;
            if(deviceInfo != null && deviceInfo.getModelId() != null && !deviceInfo.getModelId().equals("")) {
                idModel = Integer.parseInt(deviceInfo.getModelId());
            }
            // The DEVICE block is written only when the model id is positive and both the serial
            // number and the firmware id are non-null. With model "0", the header has no DEVICE
            // element at all.
            if(deviceInfo != null && idModel > 0 && deviceInfo.getSerialNumber()!= null && deviceInfo.getFirmwareVersionId()!=null){
                mXmlSerializer.startTag("",TAG_HEADER_DEVICE);
                // The original string is written, not the parsed int, so "012" is kept as "012".
                addElement(TAG_HEADER_DEVICE_MODEL,String.valueOf( deviceInfo.getModelId()));
                final String macAddrOrSN = deviceInfo.getSerialNumber().trim();
                // fall back to the MAC address when no serial number is available
                if("".equals(macAddrOrSN) ) {
                    // An empty or whitespace-only serial number is replaced by the MAC address
                    // with its colons removed, so "AA:BB:CC" becomes "AABBCC". getMACAddress must
                    // then be non-null.
                    addElement(TAG_HEADER_DEVICE_SN,deviceInfo.getMACAddress().replaceAll(":","") );
                    Log.i("xmlutils", " debug : upload sceance : emptyStringFound : " + macAddrOrSN + " / mac: " + deviceInfo.getMACAddress().replaceAll(":",""));
                } else {
                    addElement(TAG_HEADER_DEVICE_SN,macAddrOrSN );
                    Log.i("xmlutils", " debug : upload sceance : emptyString__NOT_Found : " + macAddrOrSN + " / mac: " + deviceInfo.getMACAddress() );
                }

                Log.d(TAG,"LOG : firmware in xml : " + deviceInfo.getFirmwareVersionId());
                addElement(TAG_HEADER_DEVICE_FIRMWARE,deviceInfo.getFirmwareVersionId());
                mXmlSerializer.endTag("",TAG_HEADER_DEVICE);
            }

            // CONNECTOR is written with the same constant value in every header.
            addElement(TAG_HEADER_CONNECTOR,String.valueOf(VALUE_CONNECTOR_ANDROID));
            mXmlSerializer.endTag("",TAG_HEADER);

        }

        if(summary!= null) {
            mXmlSerializer.startTag("",TAG_SUMMARY);
            List<GValue> listValue =summary.getListValue();
            // Summary values keep the order of the list and come before the elevation, ascent and
            // descent values added below.
            for (GValue value : listValue) {
                addValue(value.getId(),value.getValue());
            }
            // Elevation statistics are added after the summary's own values under fixed ids 15 to
            // 17. Each one is left out when the helper returns null, as it does without tracks.
            ArrayList<GPoint> listPt= gTrack != null ? gTrack.getListPoint() : null;
            Integer elevationMax = MeasuresMathsUtils.getMaxElevation(listPt);
            if(elevationMax!= null) {
                addValue(ProtocolUtils.MAX_ELEVATION, elevationMax.intValue());
            }
            Integer elevationMin = MeasuresMathsUtils.getMinElevation(listPt);
            if(elevationMin!= null) {
                addValue(ProtocolUtils.MIN_ELEVATION, elevationMin.intValue());
            }
            Double elevationAvg = MeasuresMathsUtils.getAvgElevation(listPt);
            if(elevationAvg!= null) {
                addValue(ProtocolUtils.AVG_ELEVATION, elevationAvg.doubleValue());
            }
            // Ascent and descent come from the header, so a summary without a header ends after
            // the elevation values.
            if(header != null) {
                addValue(ProtocolUtils.ASCENT, header.getCumulPlus());
                addValue(ProtocolUtils.DESCENT, header.getCumulMinus());
            }
            mXmlSerializer.endTag("",TAG_SUMMARY);
        }
        if(dataStreams != null) {
            mXmlSerializer.startTag("",TAG_DATA);
            final List<GMeasure>list= dataStreams.getMeasures();
            // Each measure becomes a MEASURE element with an elapsed_time attribute, holding one
            // VALUE per entry in the order of its list.
            for (GMeasure measure: list) {
                mXmlSerializer.startTag("",TAG_MEASURE);
                mXmlSerializer.attribute("",ATTR_ELAPSED_TIME,String.valueOf(measure.getElapsedTime()));
                List<GValue> listValue =measure.getListValue();
                for (GValue value : listValue) {
                    addValue(value.getId(),value.getValue());
                }
                mXmlSerializer.endTag("",TAG_MEASURE);

            }
            mXmlSerializer.endTag("",TAG_DATA);
        }

        //DONNEES TRACK
        if(gTrack != null && header != null) {
            List<GPoint> listPt=gActivity.getTracks().getListPoint();
            if(listPt.size()>0) {

                mXmlSerializer.startTag("",TAG_TRACK);
                ///SUMMARY
                mXmlSerializer.startTag("",TAG_SUMMARY);
                    addElement(TAG_TRACK_LIBELLE,header.getName());
                    // The first point is written here and again as the first entry of the location
                    // loop below.
                    addLocation(listPt.get(0));
                    addElement(TAG_TRACK_DISTANCE,String.valueOf(header.getDistance()));
                    int duration = header.getDuration();
                    if (duration == 0)
                        duration = 1;
                    addElement(TAG_TRACK_DURATION, String.valueOf(duration));
                    addElement(TAG_TRACK_ASCENDANT,String.valueOf(header.getCumulPlus()));
                    addElement(TAG_TRACK_DESCENDANT,String.valueOf(header.getCumulMinus()));
                    addElement(TAG_HEADER_SPORTID,String.valueOf(header.getSportId()));
                    addElement(TAG_HEADER_LDID,String.valueOf(user.getLdid()));
                mXmlSerializer.endTag("",TAG_SUMMARY);

                ///LOCATIONS
                for (GPoint gPoint : listPt) {
                    addLocation(gPoint);
                }
                mXmlSerializer.endTag("",TAG_TRACK);
            }
        }
        mXmlSerializer.endTag("",TAG_ACTIVITY);
        mXmlSerializer.endDocument();
        // Flushes the writer before the accumulated text is read out, so the returned string is
        // the complete document.
        writer.flush();

        return writer.toString();
    }

    /**
     * Writes a LOCATION element with an elapsed_time attribute and LATITUDE, LONGITUDE and
     * ELEVATION children. The header, the track summary and the track list all share this helper.
     */
    private static void addLocation(final GPoint gPoint) throws Exception {
        mXmlSerializer.startTag("", TAG_LOCATION);
        mXmlSerializer.attribute("", ATTR_ELAPSED_TIME,String.valueOf(gPoint.getElapsedTime()));
        addPointInfo(gPoint);
        mXmlSerializer.endTag("",TAG_LOCATION);
    }

    private static void addPointInfo(final GPoint gPoint) throws Exception {
        mXmlSerializer.startTag("",TAG_LOCATION_LAT);
        mXmlSerializer.text(String.valueOf(gPoint.getLatitude()));
        mXmlSerializer.endTag("",TAG_LOCATION_LAT);

        mXmlSerializer.startTag("",TAG_LOCATION_LONG);
        mXmlSerializer.text(String.valueOf(gPoint.getLongitude()));
        mXmlSerializer.endTag("",TAG_LOCATION_LONG);

        mXmlSerializer.startTag("",TAG_LOCATION_ELEV);
        mXmlSerializer.text(String.valueOf(gPoint.getElevation()));
        mXmlSerializer.endTag("",TAG_LOCATION_ELEV);

    }

    /**
     * The long overload prints integers without a fraction. An int argument binds here rather than
     * to the double overload, because long is the more specific widening, so 7 is written as "7".
     */
    private static void addValue(final int idValue,final long value) throws Exception {
        mXmlSerializer.startTag("",TAG_VALUE);
        mXmlSerializer.attribute("",ATTR_ID,String.valueOf(idValue));
        mXmlSerializer.text(String.valueOf(value));
        mXmlSerializer.endTag("",TAG_VALUE);
    }

    /**
     * Uses Java's double formatting, so 7.0 is written as "7.0" and a whole-number average still
     * carries ".0".
     */
    private static void addValue(final int idValue,final double value) throws Exception {
        mXmlSerializer.startTag("",TAG_VALUE);
        mXmlSerializer.attribute("",ATTR_ID,String.valueOf(idValue));
        mXmlSerializer.text(String.valueOf(value));
        mXmlSerializer.endTag("",TAG_VALUE);
    }

    /**
     * Writes a simple element whose only content is the text value, for example
     * <NAME>value</NAME>.
     */
    private static void addElement(final String tag,final String value) throws Exception {
        mXmlSerializer.startTag("",tag);
        mXmlSerializer.text(value);
        mXmlSerializer.endTag("",tag);
    }
}
