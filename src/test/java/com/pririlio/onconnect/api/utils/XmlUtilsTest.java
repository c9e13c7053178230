/*
 * Builds a session by running BouchonBLE's header and data frames through ParserUtils. It turns
 * the session into XML with XmlUtils.generateXmlForLinkData and reads that back with the DOM
 * parser to check the HEADER, SUMMARY, DATA and TRACK parts. The helpers walk only direct children
 * and fail the test by naming the missing element. Device info and user are set on the parsed
 * activity before each generation. The second test removes the track to see which summary values
 * go with it.
 */
package com.pririlio.onconnect.api.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pririlio.onconnect.api.GUser;
import com.pririlio.onconnect.api.activity.GActivity;
import com.pririlio.onconnect.api.connectivity.BouchonBLE;
import com.pririlio.onconnect.api.device.GDeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/** The activity XML sent to LinkData, for a session read from the watch's frames. */
@RunWith(RobolectricTestRunner.class)
public class XmlUtilsTest {

    /**
     * Parses the XML from its UTF-8 bytes and returns the root element.
     */
    private static Element parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    /**
     * Looks only at direct children, unlike getElementsByTagName, so a LOCATION inside TRACK is
     * not mistaken for the header's.
     */
    private static Element child(Element parent, String name) {
        for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(name)) {
                return (Element) n;
            }
        }
        throw new AssertionError("no " + name + " in " + parent.getNodeName());
    }

    /**
     * getTextContent joins the text of all descendants, so this is meant for leaf elements.
     */
    private static String text(Element parent, String name) {
        return child(parent, name).getTextContent();
    }

    /** Session 3 of 12/05/2024 08:30: 40 points, 200 s, 560 m, climbs 30 / 28. */
    private static GActivity session() throws Exception {
        // BouchonBLE builds its frames from this array; 45764000 is the latitude that appears as
        // 45.764 in the header.
        int[] session = {3, 24, 5, 12, 8, 30, 0, 40, 45764000, 4835700};
        ArrayList<GActivity> headers = new ArrayList<>();
        // The parser's static flag would otherwise carry over from earlier tests.
        ParserUtils.mOneHeaderKo = false;
        for (byte[] frame : BouchonBLE.headerFrames(session)) {
            // No listener is given, and incomplete activities go to a throwaway list, so a
            // complete activity lands only in headers.
            ParserUtils.parseHeaderActivity(frame, headers, new ArrayList<>(), null, false);
        }
        // Fails when the frames did not complete a header.
        GActivity activity = headers.get(0);
        // Data frames fill the same activity that the headers created.
        for (byte[] frame : BouchonBLE.dataFrames(session)) {
            ParserUtils.parseActivity(frame, activity);
        }
        return activity;
    }

    @Test
    public void sessionWithTrackGivesHeaderSummaryDataAndTrack() throws Exception {
        GActivity activity = session();
        GDeviceInfo device = new GDeviceInfo();
        device.setModelId("25");
        device.setSerialNumber("SN200");
        device.setFirmwareVersionId("7");
        device.setMACAddress("00:11:22:33:44:55");
        activity.setDeviceInfo(device);
        GUser user = new GUser();
        user.setLdid("100001");

        Element root = parse(XmlUtils.generateXmlForLinkData(activity, user));
        assertEquals("ACTIVITY", root.getNodeName());
        Element header = child(root, "HEADER");
        // The name carries the session date as day/month/year.
        assertEquals("ONmove 200 / 220 / 500 - 12/05/2024", text(header, "NAME"));
        // The offset depends on the default time zone, so only the local date and time are fixed.
        assertTrue(text(header, "DATE"), text(header, "DATE").matches("2024-05-12T08:30:00[+-]\\d\\d:\\d\\d"));
        assertEquals("200", text(header, "DURATION"));
        assertEquals("0", child(header, "LOCATION").getAttribute("elapsed_time"));
        assertEquals("45.764", text(child(header, "LOCATION"), "LATITUDE"));
        assertEquals("100001", text(header, "LDID"));
        assertEquals("0", text(header, "SPORTID"));
        Element deviceElement = child(header, "DEVICE");
        // Model, serial and firmware come straight from the GDeviceInfo set above.
        assertEquals("25/SN200/7", text(deviceElement, "MODEL") + "/" + text(deviceElement, "SN") + "/"
                + text(deviceElement, "FIRMWARE"));
        assertEquals("301", text(header, "CONNECTOR"));

        // LinkedHashMap keeps document order, so the toString comparison checks the order of the
        // summary as well as its values.
        Map<String, String> summary = new LinkedHashMap<>();
        NodeList values = child(root, "SUMMARY").getElementsByTagName("VALUE");
        for (int i = 0; i < values.getLength(); i++) {
            Element v = (Element) values.item(i);
            summary.put(v.getAttribute("id"), v.getTextContent());
        }
        // Id 17 is written as a decimal, 164.0, while every other value here is an integer.
        assertEquals("{5=560, 24=200, 7=1080, 9=1040, 23=20, 3=149, 4=134, 15=169, 16=160, 17=164.0, 18=30, 19=28}",
                summary.toString());

        NodeList measures = child(root, "DATA").getElementsByTagName("MEASURE");
        // The session's 40 points give 80 MEASURE elements, and the second one sits 5 s after the
        // first.
        assertEquals(80, measures.getLength());
        assertEquals("5", ((Element) measures.item(1)).getAttribute("elapsed_time"));

        Element track = child(root, "TRACK");
        Element trackSummary = child(track, "SUMMARY");
        assertEquals("560/200/30/28", text(trackSummary, "DISTANCE") + "/" + text(trackSummary, "DURATION") + "/"
                + text(trackSummary, "ASCENDANT") + "/" + text(trackSummary, "DESCENDANT"));
        // the summary's own LOCATION, then one per point
        assertEquals(41, track.getElementsByTagName("LOCATION").getLength());

        // without a serial number the MAC address stands for it
        device.setSerialNumber(" ");
        // A blank serial counts as missing, and the MAC address replaces it with its colons
        // removed.
        Element sn = child(child(child(parse(XmlUtils.generateXmlForLinkData(activity, user)), "HEADER"), "DEVICE"), "SN");
        assertEquals("001122334455", sn.getTextContent());
    }

    @Test
    public void sessionWithoutTrackKeepsItsSummary() throws Exception {
        GActivity activity = session();
        // Only the track is removed; the rest of the activity is the parsed session.
        activity.setTracks(null);
        GUser user = new GUser();
        user.setLdid("100001");

        Element root = parse(XmlUtils.generateXmlForLinkData(activity, user));
        NodeList values = child(root, "SUMMARY").getElementsByTagName("VALUE");
        StringBuilder summary = new StringBuilder();
        // Each id is followed by a space, hence the trailing space in the expected string.
        for (int i = 0; i < values.getLength(); i++) {
            summary.append(((Element) values.item(i)).getAttribute("id")).append(' ');
        }
        // no elevation values (15 to 17) without points
        assertEquals("5 24 7 9 23 3 4 18 19 ", summary.toString());
        assertEquals(0, root.getElementsByTagName("TRACK").getLength());
    }
}
