package com.pririlio.onconnect.api.connectivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Simulated V3 watch giving faulty frames, so the protocol's error paths run: a not-ready frame
 * (busy) to the first settings request and at the start of every stream, the header 1 of
 * activity 2 with an average HR of 251, a points frame with a lap value of 2 in every activity,
 * a short stream for activity 1 the first time it is asked and for activity 2 every time, and a
 * wrong echo the first time fast-fix packet 1 is sent.
 */
public class BouchonBLE_V3_Invalid extends BouchonBLE_V3 {

    private static final long serialVersionUID = 5189374401962583477L;

    public static final String NAME = "BLE_V3_Invalid";

    private boolean mBusySent;
    private boolean mWrongEchoSent;
    private final HashSet<Integer> mRequested = new HashSet<>();

    @Override
    protected List<byte[]> answer(byte[] command) {
        // Only the first 0x21 command gets NOT_READY in place of its answer. Later ones pass
        // through to the normal answer.
        if (command[0] == 0x21 && !mBusySent) {
            mBusySent = true;
            return Collections.singletonList(NOT_READY);
        }
        // packet index on bytes 1-2
        if (command[0] == 0x61 && command[1] == 0 && command[2] == 1 && !mWrongEchoSent) {
            mWrongEchoSent = true;
            byte[] echo = command.clone();
            // One byte of the copy is inverted so the echo no longer matches the packet sent. The
            // retry gets the true echo.
            echo[4] ^= (byte) 0xFF;
            return Collections.singletonList(echo);
        }
        return super.answer(command);
    }

    @Override
    protected List<byte[]> headerStream() {
        List<byte[]> frames = withBadHeartRate(super.headerStream());
        // NOT_READY goes first in the stream. The list from withBadHeartRate must accept add.
        frames.add(0, NOT_READY);
        return frames;
    }

    @Override
    protected List<byte[]> activityStream(int id) {
        List<byte[]> frames = super.activityStream(id);
        // Frame 2 gets the bad lap value before cutting. Add returns true only on the first
        // request of an id. So activity 1 is cut once, and every other id is cut each time. With
        // 10 frames, frames 0-4 and END are kept. With 4 or 5 frames, only frames 0-1 stay, and
        // the bad frame goes.
        if (frames.size() > 3) {
            frames.get(2)[7] = 2;
            boolean firstRequest = mRequested.add(id);
            if (id != 1 || firstRequest) {
                frames = new ArrayList<>(frames.subList(0, frames.size() / 2));
                frames.add(END);
            }
        }
        // Streams of three frames or fewer are left whole but still begin with NOT_READY.
        frames.add(0, NOT_READY);
        return frames;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
