/*
 * Starts MainActivity2 alone and grants or denies its permissions through Robolectric. With
 * permissions granted, the fragment tagged main must hold back touches until it has read the aid.
 * With them denied, no fragment is added and a toast and a warning are shown instead.
 */
package com.melvitix.audiocontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.View;

import com.melvitix.audiocontrol.func.MainConfigFragment;
import com.melvitix.audiocontrol.standin.Phone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** MainActivity2 shows the main config screen alone once the permissions are granted. */
public class MainActivity2Test extends WithAid {

    @Test
    public void holdsTouchesBackUntilTheScreenHasReadTheAid() throws Exception {
        // The link is dropped before the screen starts, so the screen first finds no aid.
        aid.dropLink();
        MainActivity2 activity = Robolectric.buildActivity(MainActivity2.class).setup().get();
        Phone.allowPermissions(activity);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("main") instanceof MainConfigFragment
                && activity.findViewById(R.id.reset) != null);
        View reset = activity.findViewById(R.id.reset);
        // Even after 600 ms without a link, the disconnected overlay still shows and a tap is not
        // consumed.
        Phone.pass(600);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.disconnected_view).getVisibility());
        assertFalse(touch(activity, reset, MotionEvent.ACTION_DOWN, 0.5f, 0.5f));

        // A fresh pairing brings an aid back and replaces aid, so WithAid's shutdown ends this
        // one.
        aid = Phone.pairAid();
        MainConfigFragment screen = (MainConfigFragment) activity.getSupportFragmentManager().findFragmentByTag("main");
        waitFor(() -> activity.findViewById(R.id.disconnected_view).getVisibility() == View.INVISIBLE
                && screen.dispatchTouchEvent());
        assertTrue(touch(activity, reset, MotionEvent.ACTION_DOWN, 0.5f, 0.5f));
    }

    @Test
    public void deniedPermissionsShowAToastAndAWarningInsteadOfTheScreen() {
        MainActivity2 activity = Robolectric.buildActivity(MainActivity2.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Every requested permission is denied.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);

        assertEquals("Please allow the Bluetooth and location permissions", ShadowToast.getTextOfLatestToast());
        // The warning names the denied permissions, fine location among them.
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.text_dialog_message)
                .contains("android.permission.ACCESS_FINE_LOCATION"));
        // No main fragment is added when the permissions are refused.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("main"));
    }
}
