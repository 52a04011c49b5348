/*
 * Drives one DevObjSPP over a Robolectric Bluetooth socket whose two pipes play the aid. send
 * writes the aid's bytes on the peer thread, and request reads back the frame the app wrote.
 * Blocking commands run on the app thread so their replies can be fed in meanwhile. The tests
 * check how incoming bytes are cut into frames, which frame answers a command, how status bytes
 * and timeouts become exceptions, and that a lost link reaches each listener once. cut ends the
 * peer's side after each test, and may also be called early by a test.
 */
package com.melvitix.audiocontrol;

import static com.melvitix.audiocontrol.standin.HearingAid.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.melvitix.audiocontrol.standin.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** DevObjSPP's framing, reply matching and errors, fed byte by byte over Robolectric's socket. */
@RunWith(RobolectricTestRunner.class)
public class DevObjSPPTest {
    /**
     * Filled from DevObjSPP's reader thread and read by the test thread, hence the concurrent
     * list.
     */
    private final List<byte[]> notified = new CopyOnWriteArrayList<>();
    private final AtomicInteger lost = new AtomicInteger();
    /**
     * All the aid's writes come from this one thread. PipedInputStream remembers the thread that
     * last wrote, and once that thread has ended, a read that finds no data soon fails; that is
     * how cut breaks the link.
     */
    private final ExecutorService peer = Executors.newSingleThreadExecutor();
    /**
     * Runs the blocking send_* calls so the test thread stays free to answer them.
     */
    private final ExecutorService app = Executors.newSingleThreadExecutor();
    private PipedInputStream fromApp;
    private PipedOutputStream toApp;
    private DevObjSPP dev;

    @Before
    public void open() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:66");
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // fromApp collects what the app writes; toApp feeds what the app reads.
        fromApp = shadowOf(socket).getOutputStreamSink();
        toApp = shadowOf(socket).getInputStreamFeeder();
        dev = new DevObjSPP(adapter, device, new ISPPConnect() {
            public void connected() {
            }

            public void disConnected() {
                lost.incrementAndGet();
            }
        });
        dev.setINotifyListener(new INotifyListener() {
            public void onNotify(byte[] data) {
                notified.add(data);
            }

            public void disConnected() {
                lost.incrementAndGet();
            }
        });
    }

    /** The other end writes one chunk, which the app reads as it comes. */
    private void send(int... chunk) throws Exception {
        byte[] bytes = bytes(chunk);
        peer.submit(() -> {
            toApp.write(bytes);
            toApp.flush();
            return null;
        }).get();
        // The pause lets the reader take this chunk on its own, so chunks reach it as sent rather
        // than joined.
        Thread.sleep(50);
    }

    /** The next frame the app wrote. */
    private byte[] request() throws Exception {
        // A frame is group, command and length, then length payload bytes, so the three-byte
        // header is awaited first.
        while (fromApp.available() < 3) {
            Thread.sleep(2);
        }
        byte[] header = new byte[3];
        fromApp.read(header);
        byte[] frame = new byte[3 + header[2]];
        System.arraycopy(header, 0, frame, 0, 3);
        while (fromApp.available() < header[2]) {
            Thread.sleep(2);
        }
        fromApp.read(frame, 3, header[2]);
        return frame;
    }

    /** The other end goes away after a last byte: its writing thread ends and the app's read finds the pipe broken. */
    @After
    public void cut() throws Exception {
        // Tests that have already shut the peer, whether through an early cut or directly, skip
        // the rest.
        if (peer.isShutdown()) {
            return;
        }
        // The last byte makes the peer thread the pipe's recorded writer before it ends, so the
        // reader's next read finds that writer dead. A lone 0x55 starts no frame, so no listener
        // sees it.
        send(0x55);
        peer.shutdownNow();
        peer.awaitTermination(2, TimeUnit.SECONDS);
        // Up to about two seconds. Each flush wakes the waiting reader, so it rechecks the dead
        // writer sooner than its own wait would.
        for (int i = 0; i < 100 && lost.get() == 0; i++) {
            toApp.flush();
            Thread.sleep(20);
        }
        // Interrupts any command call still blocked on the app thread.
        app.shutdownNow();
    }

    @Test
    public void framesSplitJoinedOrAfterGarbageReachTheListener() throws Exception {
        // A frame split over two chunks is joined: 42 06, then 01 02, gives one four-byte notify.
        send(0x42, 0x06);
        send(0x01, 0x02);
        // Two frames in one chunk are separated by their length bytes.
        send(0x42, 0x07, 0x01, 0x01, 0x42, 0x06, 0x01, 0x03);
        // The two leading bytes are dropped, and the frame after them is delivered whole.
        send(0x55, 0x66, 0x42, 0x02, 0x02, 0x03, 0x04);
        // A 130-byte payload, beyond a signed byte's range, checks that the length byte is read as
        // 0..255.
        int[] longFrame = new int[3 + 130];
        longFrame[0] = 0x42;
        longFrame[1] = 0x16;
        longFrame[2] = 130;
        longFrame[132] = 0x09;
        send(longFrame);
        assertTrue(Phone.waitUntil(() -> notified.size() == 5, 2000));
        assertArrayEquals(bytes(0x42, 0x06, 0x01, 0x02), notified.get(0));
        assertArrayEquals(bytes(0x42, 0x07, 0x01, 0x01), notified.get(1));
        assertArrayEquals(bytes(0x42, 0x06, 0x01, 0x03), notified.get(2));
        assertArrayEquals(bytes(0x42, 0x02, 0x02, 0x03, 0x04), notified.get(3));
        assertArrayEquals(bytes(longFrame), notified.get(4));
    }

    @Test
    public void aReplyIsTheFrameOfTheSameGroupAndCommand() throws Exception {
        Future<byte[]> reply = app.submit(() -> dev.send_HA_HA_command("Get_Level_Index", false, (byte) 0x01));
        // A get of command 0x01 goes out as group 02, command 01 and no payload.
        assertArrayEquals(bytes(0x02, 0x01, 0x00), request());
        // A frame of another command and a 0x42 frame come first and are passed over; the reply is
        // the first frame with the request's group and command.
        send(0x02, 0x05, 0x02, 0x00, 0x01);
        send(0x42, 0x01, 0x01, 0x07);
        send(0x02, 0x01, 0x03, 0x00, 0x04, 0x02);
        assertArrayEquals(bytes(0x02, 0x01, 0x03, 0x00, 0x04, 0x02), reply.get(3, TimeUnit.SECONDS));

        reply = app.submit(() -> dev.send_HA_DSP_command("Set_DSP_EQ_STANDALONE_ONOFF", true, (byte) 0x06, (byte) 1));
        // A set raises the group's top bit, so DSP group 01 goes out as 0x81, and the argument 1
        // becomes the one-byte payload.
        assertArrayEquals(bytes(0x81, 0x06, 0x01, 0x01), request());
        // The reply must carry the same group, top bit included.
        send(0x81, 0x06, 0x01, 0x05);
        assertArrayEquals(bytes(0x81, 0x06, 0x01, 0x05), reply.get(3, TimeUnit.SECONDS));

        reply = app.submit(() -> dev.send_HA_Device_command("GET_DEVICE_CHANNEL_SETTINGS", (byte) 0x07));
        // Device commands take no get/set flag and go out with group 00.
        assertArrayEquals(bytes(0x00, 0x07, 0x00), request());
        send(0x00, 0x07, 0x02, 0x01, 0x00);
        assertArrayEquals(bytes(0x00, 0x07, 0x02, 0x01, 0x00), reply.get(3, TimeUnit.SECONDS));
    }

    @Test
    public void haStatusCodesBecomeErrors() throws Exception {
        int[] codes = {0x01, 0x02, 0x03, 0x04, 0x05, 0xFF, 0x07};
        // Each known status is named with its hex value; an unknown one, 0x07, shows as the hex
        // value alone.
        String[] texts = {"Not Support(0x01)", "Disallow(0x02)", "No Resource(0x03)", "Format Error(0x04)",
                "Parameter Error(0x05)", "Fail(0xFF)", "0x07"};
        for (int i = 0; i < codes.length; i++) {
            Future<byte[]> reply = app.submit(() -> dev.send_HA_HA_command("Set_AFC_Config", true, (byte) 0x0A, (byte) 3));
            assertArrayEquals(bytes(0x82, 0x0A, 0x01, 0x03), request());
            send(0x82, 0x0A, 0x01, codes[i]);
            // send_HA_HA_command throws, and the Future wraps that exception, so the message is
            // read from the cause.
            ExecutionException error = assertThrows(ExecutionException.class, () -> reply.get(3, TimeUnit.SECONDS));
            assertEquals("Set_AFC_Config Response Error : " + texts[i], error.getCause().getMessage());
        }
    }

    @Test
    public void noReplyWithinTwoSecondsIsAnError() {
        long start = System.currentTimeMillis();
        // Nothing is sent back, and the call runs on the test thread itself, blocking until it
        // gives up.
        Exception error = assertThrows(Exception.class, () -> dev.send_HA_HA_command("Get_AFC_Config", false, (byte) 0x0A));
        assertEquals("No response : Get_AFC_Config", error.getMessage());
        assertTrue(System.currentTimeMillis() - start >= 1900);
    }

    @Test
    public void aLostLinkIsReportedOnceToEachListener() throws Exception {
        assertTrue(dev.isSocket());
        // cut is called early here; the @After call then returns at once because the peer is
        // already shut down.
        cut();
        assertTrue(Phone.waitUntil(() -> lost.get() == 2, 2000));
        // The pause lets any late extra report arrive, so the count shows each listener heard the
        // loss exactly once.
        Thread.sleep(100);
        assertEquals(2, lost.get());
        assertFalse(dev.isSocket());
    }

    @Test
    public void anEndOfStreamIsALostLink() throws Exception {
        peer.submit(() -> {
            // Closing the feeding end gives the reader an end of stream instead of a broken pipe,
            // and that too counts as a lost link.
            toApp.close();
            return null;
        }).get();
        peer.shutdownNow();
        assertTrue(Phone.waitUntil(() -> lost.get() == 2, 2000));
        assertFalse(dev.isSocket());
    }

    /** The start page only polls again after Main Config's Back if the link it closed is reported lost. */
    @Test
    public void aLinkClosedWhileAChunkIsHandledIsReportedLost() throws Exception {
        // The link is closed from inside the notify callback, on the reader's own thread.
        dev.setINotifyListener(new INotifyListener() {
            public void onNotify(byte[] data) {
                try {
                    dev.close();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }

            public void disConnected() {
                lost.incrementAndGet();
            }
        });
        send(0x42, 0x06, 0x01, 0x02);
        peer.shutdownNow();
        // The loss must still reach both listeners, even though the close happened while the
        // reader was handling this chunk.
        assertTrue(Phone.waitUntil(() -> lost.get() == 2, 3000));
    }

    @Test
    public void testModeNotifiesSetTheFlags() {
        // Notify 0x11 with payload 02 turns on the right side only.
        assertTrue(dev.isHearTuningMPTestON(bytes(0x42, 0x11, 0x01, 0x02)));
        assertFalse(dev.IS_HA_HEARINGTUNINGMODE_L_ON);
        assertTrue(dev.IS_HA_HEARINGTUNINGMODE_R_ON);
        assertTrue(dev.isHearTuningMPTestON(bytes(0x42, 0x12, 0x01, 0x01)));
        // Clearing 0x11 returns false for that frame, yet the no-argument check stays true from
        // the earlier 0x12 frame.
        assertFalse(dev.isHearTuningMPTestON(bytes(0x42, 0x11, 0x01, 0x00)));
        assertTrue(dev.isHearTuningMPTestON());
        // A payload of 04 also reads as off, which clears the last mode left on.
        assertFalse(dev.isHearTuningMPTestON(bytes(0x42, 0x12, 0x01, 0x04)));
        assertFalse(dev.isHearTuningMPTestON());
        // A frame without a payload, or a notify other than 0x11 and 0x12, returns false.
        assertFalse(dev.isHearTuningMPTestON(bytes(0x42, 0x11, 0x00)));
        assertFalse(dev.isHearTuningMPTestON(bytes(0x42, 0x15, 0x01, 0x03)));
        assertFalse(dev.isHearTuningMPTestON());
    }
}
