/*
 * Checks that MainActivity starts on the start page with the app title, that navigating to System
 * Info and back with the toolbar's up arrow swaps the title, and that a partly refused permission
 * request produces a dismissible warning listing the refused ones.
 */
package com.melvitix.audiocontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import com.melvitix.audiocontrol.standin.Phone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** MainActivity hosts the pages under its toolbar and asks for the app's permissions. */
public class MainActivityTest extends WithAid {

    /**
     * The up arrow has no id of its own, so it is taken as the toolbar's first ImageButton child,
     * or null if there is none.
     */
    private static ImageButton upArrow(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return (ImageButton) toolbar.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void startsOnTheStartPageAndTheUpArrowGoesBack() throws Exception {
        MainActivity activity = startMain();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("AudioControl", activity.getSupportActionBar().getTitle().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        // Once the aid is linked, the progress bar is hidden and the nav controller sits on the
        // start page.
        assertEquals(R.id.FirstFragment, destination(activity));

        openPage(activity, R.id.button_Page0_system_info, R.id.page11_System_info);
        assertEquals("System Info", activity.getSupportActionBar().getTitle().toString());
        // Up must return to the start page and restore the app title.
        upArrow(toolbar).performClick();
        waitForStartPage(activity);
        assertEquals("AudioControl", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void deniedPermissionsAreListedInAWarning() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The activity asks for four permissions in one request.
        assertEquals(4, request.requestedPermissions.length);
        // Only the last two are refused, so the warning must list exactly those.
        int[] results = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);

        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Warning", text(dialog, R.id.text_dialog_title));
        // The message starts with PERMISSION_DENY and puts each refused permission on its own
        // CRLF-ended line, in request order.
        assertEquals("PERMISSION_DENY\r\n" + request.requestedPermissions[2] + "\r\n" + request.requestedPermissions[3] + "\r\n",
                text(dialog, R.id.text_dialog_message));
        dialog.findViewById(R.id.btn_dialog).performClick();
        // Time is let pass so the dismissal is processed before the check.
        Phone.pass(50);
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }
}
