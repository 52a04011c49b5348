// Stand-in for the hearing aid, a device that is not rebuilt; see README, "Stand-ins".
package com.melvitix.audiocontrol.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for the hearing aid, which is a device and is not rebuilt here. It answers the RFCOMM
 * links that the app opens on Robolectric's Bluetooth socket, one after another while in reach.
 * Frames go both ways as [group, cmd, len, payload]. The aid keeps its settings as bytes, one entry
 * per command (per mode for the specific mode table): a get is answered from them (Device and DSP
 * data from byte 3, HA status 0 at byte 3 and data from byte 4), a set is stored and answered with
 * status 0, and the notify frames (0x42) go out where the aid sends them: after the gets whose
 * data comes by notify, and when the aid changes something on its own.
 */
public class HearingAid {
    public static final String NAME = "Stand-in hearing aid";
    public static final String ADDRESS = "00:11:22:33:44:55";

    private static final UUID SPP = UUID.fromString("000007E3-0000-1000-8000-00805f9b34fb");

    public static final int DEVICE = 0x00;
    public static final int DSP = 0x01;
    public static final int HA = 0x02;
    private static final int SET = 0x80;
    private static final int NOTIFY = 0x42;

    private static final int LEVEL_INDEX = 0x01, LEVEL_UP = 0x02, LEVEL_DOWN = 0x03, MODE_INDEX = 0x05,
            MODE_UP = 0x06, MODE_DOWN = 0x07, LEVEL_MODE_COUNT = 0x08, MODE_TABLE = 0x09,
            SPEAKER_REFERENCE = 0x0E, RESTORE = 0x13, CUSTOMER_INFO = 0x16, CONN_STATUS = 0x04;

    private final BluetoothDevice device;
    private final Map<Integer, byte[]> settings = new HashMap<>();
    private final ConcurrentLinkedQueue<byte[]> outgoing = new ConcurrentLinkedQueue<>();
    private volatile boolean linked = true;
    private volatile Thread responder;

    HearingAid(BluetoothDevice device) {
        this.device = device;
        restore();
    }

    /** The settings the aid has when it leaves the factory, and again after a restore. */
    private synchronized void restore() {
        settings.clear();
        put(DEVICE, 0x01, 1, 0, 7, 1, 0, 7);            // firmware left a.b.c, right a.b.c
        put(DEVICE, CONN_STATUS, 0x40);                 // both ears linked (bit 6), phone on the left ear (bit 0)
        put(DEVICE, 0x05, 90, 85);                      // battery left, right
        put(DEVICE, 0x07, 1, 0);                        // GRS (1, not stereo), this side left (0)
        put(DSP, 0x06, 1);                              // music EQ on
        put(DSP, 0x07, 2, 1, 0, 0, -1, 0, 1, 2, 3, 0, 1, 1, 0, -2, -1, 0, 2, 2, 1, 0);  // ten bands L, then R
        put(DSP, 0x08, -2, 1);                          // overall gain L, R
        put(HA, LEVEL_INDEX, 2, 3);                     // level index L, R
        put(HA, 0x04, 1);                               // level sync on
        put(HA, MODE_INDEX, 1);                         // mode index, 0-based
        put(HA, LEVEL_MODE_COUNT, 5, 4);                // level count, mode count
        put(HA, MODE_TABLE, 0x31, 0x12, 0x00, 0x5F);    // packed option byte of modes 0..3
        put(HA, 0x0A, 0x05);                            // AFC L, AFC-GR L
        put(HA, 0x0B, 0x05, 0x01, 0x03, 0x00);          // INR word, little-endian
        put(HA, 0x0C, 0x03);                            // user EQ on for L and R
        put(HA, 0x0D, 0, -2, 1, 2, 3, 2, 1, 0, -1, -2, -1, 0, 1, 2, 3, 2, 1, 0,
                0, -3, -2, -1, 0, 1, 2, 3, 4, 3, 2, 1, 0, -1, -2, -3, -4, 0);  // user EQ table L x18, R x18
        put(HA, SPEAKER_REFERENCE, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28,
                -10, -12, -14, -16, -18, -20, -22, -24, -26, -28);  // ten values L, then R
        put(HA, 0x0F, 0x00, 0xE8, 0x03, -30, 0xD0, 0x07, -24);  // tones off, 1000 Hz at -30 dB, 2000 Hz at -24 dB
        put(HA, 0x10, 0x2B, -10, 5, 0x03, 0, 0, 0x11, 3, -3);  // mix mode A2DP, SCO, VP: flags, gain L, gain R
        put(HA, 0x11, 0);                               // hearing tuning mode off
        put(HA, 0x12, 0);                               // MP test mode off
        put(HA, 0x15, 1);                               // HA on
        byte[] info = new byte[64];
        byte[] left = "HA-L 2026-0001".getBytes(StandardCharsets.US_ASCII);
        byte[] right = "HA-R 2026-0002".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(left, 0, info, 0, left.length);
        System.arraycopy(right, 0, info, 32, right.length);
        settings.put(key(HA, CUSTOMER_INFO), info);     // customer info L (32 bytes), R (32 bytes)
    }

    private static int key(int group, int cmd) {
        return group << 8 | cmd;
    }

    /** The values as bytes, each cut to its low eight bits. */
    public static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /** Sets one of the aid's settings, as its maker or another tool would. */
    public synchronized void put(int group, int cmd, int... value) {
        settings.put(key(group, cmd), bytes(value));
    }

    /** The aid's setting for a get command, as it would answer it. */
    public synchronized byte[] get(int group, int cmd) {
        byte[] value = settings.get(key(group, cmd));
        return value == null ? null : value.clone();
    }

    /** Serves the next link the app opens: from its connect until it is closed or lost. */
    void attach() throws IOException {
        // Robolectric hands every device the same socket, so this is the one the app will open.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP);
        PipedInputStream fromApp = shadowOf(socket).getOutputStreamSink();
        PipedOutputStream toApp = shadowOf(socket).getInputStreamFeeder();
        responder = new Thread(() -> serve(socket, fromApp, toApp), "stand-in hearing aid");
        responder.start();
    }

    private void serve(BluetoothSocket socket, PipedInputStream fromApp, PipedOutputStream toApp) {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        try {
            while (linked && !socket.isConnected()) {
                Thread.sleep(2);
            }
            while (linked && socket.isConnected()) {
                byte[] frame;
                // As on a real socket, nothing reaches the app once it has closed its end.
                while (socket.isConnected() && (frame = outgoing.poll()) != null) {
                    toApp.write(frame);
                    toApp.flush();                      // wakes the app's waiting read at once
                }
                int available = fromApp.available();
                if (available == 0) {
                    Thread.sleep(2);
                    continue;
                }
                byte[] chunk = new byte[available];
                received.write(chunk, 0, fromApp.read(chunk));
                byte[] bytes = received.toByteArray();
                int start = 0;
                while (bytes.length - start >= 3 && bytes.length - start >= 3 + (bytes[start + 2] & 0xFF)) {
                    int end = start + 3 + (bytes[start + 2] & 0xFF);
                    answer(Arrays.copyOfRange(bytes, start, end));
                    start = end;
                }
                received.reset();
                received.write(bytes, start, bytes.length - start);
            }
        } catch (IOException | InterruptedException e) {
            // The link is gone.
        }
        // The writing side has ended, so the app's blocked read fails as a closed or lost socket's
        // does. Each wake-up lets the read see that; without them it finds out within two seconds.
        new Thread(() -> {
            for (int i = 0; i < 4; i++) {
                try {
                    Thread.sleep(5);
                    toApp.flush();
                } catch (IOException | InterruptedException e) {
                    return;
                }
            }
        }, "stand-in hearing aid link end").start();
        outgoing.clear();
        if (linked) {
            // The app closed the link with the aid in reach: the aid takes the next one. Robolectric
            // keeps the closed socket for the device until reset() lets it hand out a new one.
            ShadowBluetoothDevice.reset();
            try {
                attach();
            } catch (IOException e) {
                // No socket for a new link: the aid stays out of reach.
            }
        }
    }

    private void answer(byte[] frame) {
        int group = frame[0] & 0xFF;
        int cmd = frame[1] & 0xFF;
        byte[] params = Arrays.copyOfRange(frame, 3, frame.length);
        if (group == DEVICE || group == DSP) {
            byte[] value = get(group, cmd);
            if (value != null) {
                send(group, cmd, value);
            }
        } else if (group == (DSP | SET)) {
            send(group, cmd, store(DSP, cmd, params));
        } else if (group == HA) {
            getHa(cmd, params);
        } else if (group == (HA | SET)) {
            send(group, cmd, setHa(cmd, params));
        }
    }

    private synchronized void getHa(int cmd, byte[] params) {
        byte[] value = settings.get(key(HA, cmd));
        if (value == null) {
            send(HA, cmd, 0x01);                        // Not Support
        } else if (cmd == MODE_TABLE) {
            int mode = params.length == 1 ? params[0] : -1;
            if (mode < 0 || mode >= value.length) {
                send(HA, cmd, 0x05);                    // Parameter Error
            } else {
                send(HA, cmd, 0, value[mode]);
            }
        } else if (cmd == SPEAKER_REFERENCE || cmd == CUSTOMER_INFO) {
            // The reply carries the status alone; each side's data follows by notify.
            send(HA, cmd, 0);
            // Speaker reference: side, three unused bytes, ten values. Customer info: side, 32 bytes.
            int size = cmd == SPEAKER_REFERENCE ? 10 : 32;
            int offset = cmd == SPEAKER_REFERENCE ? 4 : 1;
            for (int side = 0; side < 2; side++) {
                byte[] data = new byte[offset + size];
                data[0] = (byte) side;
                System.arraycopy(value, side * size, data, offset, size);
                send(NOTIFY, cmd, data);
            }
        } else {
            byte[] reply = new byte[value.length + 1];
            System.arraycopy(value, 0, reply, 1, value.length);
            send(HA, cmd, reply);
        }
    }

    private synchronized byte[] setHa(int cmd, byte[] params) {
        if (cmd == LEVEL_UP || cmd == LEVEL_DOWN) {
            if (params.length != 1) {
                return new byte[] {0x04};               // Format Error
            }
            stepLevels(params[0], cmd == LEVEL_UP);
            return new byte[] {0};
        } else if (cmd == MODE_TABLE) {
            byte[] table = settings.get(key(HA, MODE_TABLE));
            if (params.length != 4) {
                return new byte[] {0x04};
            }
            if (params[0] < 0 || params[0] >= table.length) {
                return new byte[] {0x05};
            }
            table[params[0]] = params[1];
            return new byte[] {0};
        } else if (cmd == RESTORE) {
            restore();
            return new byte[] {0};
        }
        return store(HA, cmd, params);
    }

    /** Stores a set command's value in place of the one of the same length; answers its status. */
    private synchronized byte[] store(int group, int cmd, byte[] params) {
        byte[] value = settings.get(key(group, cmd));
        if (value == null || cmd == SPEAKER_REFERENCE || cmd == CUSTOMER_INFO) {
            return new byte[] {0x01};                   // Not Support
        }
        if (value.length != params.length) {
            return new byte[] {0x04};                   // Format Error
        }
        settings.put(key(group, cmd), params);
        return new byte[] {0};
    }

    /** Steps the levels of the sides in the mask (1 left, 2 right), within the level count. */
    private void stepLevels(int sides, boolean up) {
        byte[] levels = settings.get(key(HA, LEVEL_INDEX));
        int count = settings.get(key(HA, LEVEL_MODE_COUNT))[0];
        for (int side = 0; side < 2; side++) {
            if ((sides & (1 << side)) != 0) {
                levels[side] = step(levels[side], count, up);
            }
        }
    }

    /** One step up or down, kept within 0..count-1. */
    private static byte step(byte value, int count, boolean up) {
        return (byte) Math.max(0, Math.min(count - 1, value + (up ? 1 : -1)));
    }

    private void send(int group, int cmd, int... payload) {
        send(group, cmd, bytes(payload));
    }

    private void send(int group, int cmd, byte[] payload) {
        byte[] frame = new byte[3 + payload.length];
        frame[0] = (byte) group;
        frame[1] = (byte) cmd;
        frame[2] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 3, payload.length);
        outgoing.add(frame);
    }

    /** The user presses the aid's own level button: both sides step, and the aid reports the levels. */
    public synchronized void pressLevelButton(boolean up) {
        stepLevels(3, up);
        send(NOTIFY, up ? LEVEL_UP : LEVEL_DOWN, settings.get(key(HA, LEVEL_INDEX)).clone());
    }

    /** The user presses the aid's own mode button: the mode steps within the count and is reported. */
    public synchronized void pressModeButton(boolean up) {
        byte[] mode = settings.get(key(HA, MODE_INDEX));
        int count = settings.get(key(HA, LEVEL_MODE_COUNT))[1];
        mode[0] = step(mode[0], count, up);
        send(NOTIFY, up ? MODE_UP : MODE_DOWN, mode.clone());
    }

    /**
     * The aid changes a one-byte state on its own (a test-mode switch 0x11 or 0x12, the HA switch
     * 0x15, the tones' on/off bits 0x0F) and reports the new byte.
     */
    public synchronized void changeOnItsOwn(int cmd, int state) {
        settings.get(key(HA, cmd))[0] = (byte) state;
        send(NOTIFY, cmd, state);
    }

    /** The link between the ears changes: the aid reports its new connection status (Device 0x04). */
    public synchronized void changeEarLink(int connStatus) {
        put(DEVICE, CONN_STATUS, connStatus);
        send(NOTIFY, CONN_STATUS, connStatus);
    }

    /** The aid goes out of range or is switched off: the link is lost and the phone no longer sees it. */
    public void dropLink() throws InterruptedException {
        shadowOf(device).setConnected(false);
        linked = false;
        if (responder != null) {
            responder.join(2000);
        }
    }
}
