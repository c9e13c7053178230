package com.pririlio.onconnect.api.connectivity;

import com.pririlio.onconnect.api.utils.Utils;

import java.util.Collections;
import java.util.List;

/**
 * Simulated watch with no radio, for the V3 protocol: each command gets its whole answer pushed
 * through the data listener's onReceiveData, after onSendingData, as notifications come with BLE.
 * Fast-fix packets are echoed and the fast-fix end frame gets the end frame. The frames of one
 * activity are built by headerFrames and dataFrames (inherited from BouchonBLE).
 */
public class BouchonBLE_V3 extends BouchonBLE {

    private static final long serialVersionUID = -6071893345281750261L;

    public static final String NAME = "BLE_Bouchon_V3";

    @Override
    protected List<byte[]> answer(byte[] command) {
        if (command[0] == 0x61) {
            // byte 3 is a packet's length (16 at most), 0xFF only in the end frame
            return Collections.singletonList(command[3] == (byte) 0xFF ? END : command);
        }
        return super.answer(command);
    }

    @Override
    public void sendData(String data) {
        byte[] command = Utils.hexStringToByteArray(data);
        // The command is reported first, then each answer frame in order, so the listener sees the
        // send before any answer.
        deliver(command, false);
        List<byte[]> frames = answer(command);
        // A null answer reports the command alone, with no frames after it.
        if (frames != null) {
            for (byte[] frame : frames) {
                deliver(frame, true);
            }
        }
    }

    /** Frames come as notifications only. */
    @Override
    public void readData() {
    }

    @Override
    public String getName() {
        return NAME;
    }
}
