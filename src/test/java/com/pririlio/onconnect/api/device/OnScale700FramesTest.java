/*
 * Drives OnScale700 with BLE_OnScale700 through a proxy connection. start() builds the scale,
 * captures the data listener it registers and feeds five device-information values; receive() then
 * pushes hex frames into that listener. Every outgoing frame is kept in mSent and every listener
 * callback in mResults. Tests check the replies the scale sends to pairing and challenge frames,
 * and the profiles, weights or error it reports. Static state of OnScale700 is reset before each
 * test, and the weight test checks its result only after running the main looper's clock forward.
 */
package com.pririlio.onconnect.api.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pririlio.onconnect.api.GProfil;
import com.pririlio.onconnect.api.GUser;
import com.pririlio.onconnect.api.IGActivityDevice;
import com.pririlio.onconnect.api.activity.model.Weight;
import com.pririlio.onconnect.api.connectivity.IConnectivity;
import com.pririlio.onconnect.api.protocol.BLE_OnScale700;
import com.pririlio.onconnect.api.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** OnScale700 and BLE_OnScale700 on the scale's frames: pairing, challenge, weights, profiles. */
@RunWith(RobolectricTestRunner.class)
public class OnScale700FramesTest {

    /** 2010-01-02 00:00:00 in Paris, little-endian seconds since 2010-01-01 in Paris. */
    private static final String DAY_TWO = "80510100";

    /**
     * Outgoing frames in send order, as the hex strings passed to sendDataOnMove; tests index into
     * it, so the order of receive() calls decides which reply sits at which index.
     */
    private final List<String> mSent = new ArrayList<>();
    /**
     * Each entry is either {deviceInfo, profiles, weights} from onInitialyzeSuccess or {code,
     * detail} from onError, so an index such as [1] means profiles only after a success.
     */
    private final List<Object[]> mResults = new ArrayList<>();
    private IConnectivity.IDataTransfert mData;
    private final GDeviceInfo mInfo = new GDeviceInfo();
    private final GUser mUser = new GUser();

    @Before
    public void setUp() {
        mUser.setLdid("4400012345678");
        mUser.setProfil("01");
        mUser.setAge(36);
        mUser.setHeight(175);
        mUser.setGenderType(2);
        // isRealFirstWeight is static, so without this it would carry over from an earlier test.
        OnScale700.isRealFirstWeight = false;
    }

    @Test
    public void pairingAnswersTheChallengeAndListsEightProfiles() {
        start(null);
        // The reply to this frame is 21 followed by the ASCII hex of 12345678, the same text later
        // stored as the password on mInfo.
        receive("a012345678");
        assertEquals("21" + Utils.byteArrayToHexString("12345678".getBytes(), false), mSent.get(0));
        receive("a10f0f0f0f");
        assertEquals("201D3B5977", mSent.get(1));
        receive("8301416e6e610000");
        for (int id = 2; id <= 7; id++) {
            receive("830" + id + "0000");
        }
        // Profile 07 is sent twice, making eight frames in all, yet nothing is reported yet: the
        // list finishes on the frame for profile 08, not on a count of eight frames.
        receive("83070000");
        assertTrue(mResults.isEmpty());
        receive("83080000");

        @SuppressWarnings("unchecked")
        Map<String, GProfil> profiles = (Map<String, GProfil>) mResults.get(0)[1];
        assertEquals(8, profiles.size());
        assertEquals("Anna", profiles.get("01").getUsername());
        // Profile 08's frame carried no name bytes, so its username is the empty string rather
        // than null.
        assertEquals("", profiles.get("08").getUsername());
        assertEquals("12345678", mInfo.getPassword());
    }

    @Test
    public void syncDecodesNormalAndAbnormalWeightsReportedOnce() {
        start("12345678");
        receive("a1ffffffff");
        assertEquals("20EDCBA987", mSent.get(0));
        // The frame after the challenge answer is 02 followed by a time: its bytes are reversed
        // from little-endian, read as one hex number, and compared within 5 s to the seconds now
        // elapsed since the same Paris epoch DAY_TWO counts from.
        long seconds = Long.parseLong(Utils.byteArrayToHexString(Utils.revertByteArray(Utils.hexStringToByteArray(mSent.get(1).substring(2))), false), 16);
        long expected = System.currentTimeMillis() / 1000 - LocalDateTime.of(2010, 1, 1, 0, 0).atZone(ZoneId.of("Europe/Paris")).toEpochSecond();
        assertTrue(mSent.get(1).startsWith("02") && Math.abs(seconds - expected) < 5);
        // Each weight comes as two frames: the first ends with the profile byte 01, matching the
        // user, and the second carries DAY_TWO and further values; the second pair, all zeros
        // after the date, is the abnormal weight.
        receive("015e1e00fe" + "00".repeat(12) + "01");
        receive("00" + DAY_TWO + "01" + "d7f0" + "28f2" + "80f1" + "1ff0");
        receive("41102700fe" + "00".repeat(12) + "01");
        receive("00" + DAY_TWO + "01" + "0000" + "0000" + "0000" + "0000");
        // Both weights appear together in a single success report only after the main looper's
        // clock has moved on six seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        assertEquals(1, mResults.size());
        @SuppressWarnings("unchecked")
        List<Weight> weights = (List<Weight>) mResults.get(0)[2];
        assertEquals(2, weights.size());
        Weight normal = weights.get(0);
        assertEquals(77.74f, normal.getmWeight(), 0.001f);
        assertTrue(normal.ismNormalMeasurementData());
        assertEquals(21.5f, normal.getmBodyFatRatio(), 0.001f);
        assertEquals(55.2f, normal.getmBodyWaterRatio(), 0.001f);
        assertEquals(38.4f, normal.getmMuscleMassRatio(), 0.001f);
        assertEquals(3.1f, normal.getmBoneDensity(), 0.001f);
        assertEquals(LocalDateTime.of(2010, 1, 2, 0, 0).atZone(ZoneId.of("Europe/Paris")).toInstant(), normal.getDate().toInstant());
        assertEquals(100.0f, weights.get(1).getmWeight(), 0.001f);
        assertFalse(weights.get(1).ismNormalMeasurementData());
    }

    @Test
    public void userInformationRequestAndAnotherProfilesWeight() {
        start("12345678");
        receive("a100000000");
        receive("c001");
        // In the user-information frame, 24 and af are 36 and 175 in hex, the age and height set
        // in setUp.
        assertEquals("510701" + "24" + "af" + "14d0" + "0000000000", mSent.get(2));
        assertEquals("22", mSent.get(3));
        receive("015e1e00fe" + "00".repeat(12) + "02");
        // A weight for profile 02 while the user is profile 01 is reported as error -1 with the
        // profile as detail; List.of on the Object[] spreads it into those two elements.
        assertEquals(List.of(-1, "02"), List.of(mResults.get(0)));
    }

    /** Connects an OnScale700 whose connection records what it sends and answers the device information reads. */
    private void start(String password) {
        // A null password is the unpaired case the pairing test starts from; the other tests set
        // one and begin at the challenge frame.
        mInfo.setPassword(password);
        IConnectivity connection = (IConnectivity) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IConnectivity.class}, (proxy, method, args) -> {
                    // isConnected always answers true and getType 0; every other method does
                    // nothing and returns null.
                    switch (method.getName()) {
                        case "setDataListener":
                            mData = (IConnectivity.IDataTransfert) args[0];
                            return null;
                        case "sendDataOnMove":
                            mSent.add((String) args[0]);
                            return null;
                        case "isConnected":
                            return true;
                        case "getType":
                            return 0;
                        default:
                            return null;
                    }
                });
        OnScale700<IConnectivity, BLE_OnScale700> scale = new OnScale700<>(connection, new BLE_OnScale700());
        scale.initialyzeDevice(new IGActivityDevice.IInitialyzeDeviceListener() {
            @Override
            public void onInitialyzeSuccess(GDeviceInfo deviceInfo, Map<String, GProfil> profiles, List<Weight> weights) {
                mResults.add(new Object[] {deviceInfo, profiles, weights});
            }

            @Override
            public void onError(int code, Object detail) {
                mResults.add(new Object[] {code, detail});
            }
        }, mInfo, mUser);
        // These values are fed before any scale frame, answering the device-information reads the
        // scale makes at initialisation.
        for (String value : new String[] {"SN1", "H1", "F1.2", "Maker", "S1"}) {
            mData.onReceiveData(value.getBytes());
        }
    }

    private void receive(String hex) {
        mData.onReceiveData(Utils.hexStringToByteArray(hex));
    }
}
