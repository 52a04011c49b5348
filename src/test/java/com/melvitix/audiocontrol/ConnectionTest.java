/*
 * Runs the whole connection path against the aid from Phone.pairAid. AutoConnectSPP's checking
 * reports the link, its DevObjSPP answers a command, and it forwards a frame the aid sends unasked
 * to the notify listener. Dropping the link then reaches both listeners.
 */
package com.melvitix.audiocontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.melvitix.audiocontrol.standin.HearingAid;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** AutoConnectSPP finds the bonded, connected aid and DevObjSPP talks to it until the link is lost. */
public class ConnectionTest extends WithAid {

    @Test
    public void connectsToTheLinkedAidAndReportsItsLoss() throws Exception {
        AtomicInteger connected = new AtomicInteger();
        AtomicInteger lost = new AtomicInteger();
        List<byte[]> notified = new CopyOnWriteArrayList<>();
        AutoConnectSPP.getDefault().setISPPConnect(new ISPPConnect() {
            public void connected() {
                connected.incrementAndGet();
            }

            public void disConnected() {
                lost.incrementAndGet();
            }
        });
        AutoConnectSPP.getDefault().startChecking();
        // Both the callback count and AutoConnectSPP's own flag must show the link before its
        // DevObjSPP is read.
        waitFor(() -> connected.get() == 1 && AutoConnectSPP.isConnected());

        DevObjSPP dev = AutoConnectSPP.getDevObjSPP();
        assertEquals(HearingAid.ADDRESS, dev.getDevice().getAddress());
        // The reply comes back as the whole frame: group 02, command 01, length 3, then three
        // payload bytes.
        assertArrayEquals(new byte[] {0x02, 0x01, 0x03, 0x00, 0x02, 0x03}, dev.send_HA_HA_command("Get_Level_Index", false, (byte) 1));
        dev.setINotifyListener(new INotifyListener() {
            public void onNotify(byte[] data) {
                notified.add(data);
            }

            public void disConnected() {
                lost.incrementAndGet();
            }
        });
        aid.pressModeButton(true);
        waitFor(() -> notified.size() == 1);
        // Pressing the aid's mode button arrives as a 0x42 frame, delivered to onNotify as one
        // array.
        assertArrayEquals(new byte[] {0x42, 0x06, 0x01, 0x02}, notified.get(0));

        aid.dropLink();
        // Two, because the loss is counted once by the ISPPConnect and once by the
        // INotifyListener.
        waitFor(() -> lost.get() == 2);
        assertFalse(AutoConnectSPP.isConnected());
    }
}
