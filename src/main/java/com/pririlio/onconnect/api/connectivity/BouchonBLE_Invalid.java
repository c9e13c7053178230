package com.pririlio.onconnect.api.connectivity;

import java.util.Arrays;
import java.util.List;

/**
 * Simulated V1 watch giving faulty frames, so the protocol's error paths run: two not-ready
 * frames before the first header and the first data frame, the header 1 of activity 2 with an
 * average HR of 251, and in every activity a truncated GPS frame and a points frame with a lap
 * value of 2. Faulty frames stay so when asked again.
 */
public class BouchonBLE_Invalid extends BouchonBLE {

    /**
     * Faulty frames are kept between requests, so a retry meets the same fault.
     */
    private static final long serialVersionUID = -2214380574629341186L;

    public static final String NAME = "BLE_Invalid";

    /** Not-ready frames still to give before the answer. */
    private int mNotReady;

    @Override
    protected List<byte[]> answer(byte[] command) {
        // Each 0x01 or 0x11 command resets the count, so asking again gives the two not-ready
        // frames again.
        if (command[0] == 0x01 || command[0] == 0x11) {
            mNotReady = 2;
        }
        return super.answer(command);
    }

    @Override
    protected byte[] nextFrame() {
        if (mNotReady > 0) {
            mNotReady--;
            return NOT_READY;
        }
        return super.nextFrame();
    }

    @Override
    protected List<byte[]> headerStream() {
        return withBadHeartRate(super.headerStream());
    }

    @Override
    protected List<byte[]> activityStream(int id) {
        List<byte[]> frames = super.activityStream(id);
        // The guard keeps indexes 3 and 5 in range. Frame 3 is cut to its first 19 bytes, and byte
        // 7 of frame 5 becomes 2. This needs a list that allows set.
        if (frames.size() > 6) {
            frames.set(3, Arrays.copyOf(frames.get(3), 19));
            frames.get(5)[7] = 2;
        }
        return frames;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
