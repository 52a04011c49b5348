// Stand-in for the phone around the app under Robolectric; see README, "Stand-ins".
package com.melvitix.audiocontrol.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.melvitix.audiocontrol.AutoConnectSPP;
import com.melvitix.audiocontrol.WorkerUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the phone around the app, under Robolectric: the Bluetooth adapter with the
 * stand-in aid paired and linked, the user who taps Allow on the permission request, the time that
 * passes on the main thread, and the end of the app's process between runs.
 */
public final class Phone {
    private Phone() {
    }

    /** Turns Bluetooth on with the aid bonded and connected, and lets it answer the link the app opens. */
    public static HearingAid pairAid() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(HearingAid.ADDRESS);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(HearingAid.NAME);
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        shadowDevice.setConnected(true);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(device)));
        HearingAid aid = new HearingAid(device);
        aid.attach();
        return aid;
    }

    /** Answers the activity's last permission request as a user who taps Allow. */
    public static void allowPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return;
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Lets the main thread run, with its clock moving as real time does, until the condition holds. */
    public static boolean waitUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
    }

    /** Lets the main thread run for the given time. */
    public static void pass(long millis) throws InterruptedException {
        waitUntil(() -> false, millis);
    }

    /**
     * Ends what the app's process leaves running, as when it dies: the aid's link, the app's reader
     * thread, its background work and its connection polling.
     */
    public static void shutDown(HearingAid aid) throws InterruptedException {
        if (aid != null) {
            aid.dropLink();
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().equals("com.melvitix.audiocontrol.DevObjSPP")
                        && frame.getMethodName().equals("run")) {
                    thread.join(5000);
                    break;
                }
            }
        }
        finishBackgroundWork();
        AutoConnectSPP.getDefault().stopChecking();
        AutoConnectSPP.closeSPP();
    }

    /** Waits until the app's serial background thread has run what was handed to it. */
    public static void finishBackgroundWork() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        WorkerUtils.submitSingleSubThread(done::countDown);
        done.await(20, TimeUnit.SECONDS);
    }
}
