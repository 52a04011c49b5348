/*
 * Checks the start page against the aid set up by WithAid. It covers the name and address shown
 * and which page buttons are shown and enabled. It also checks that leaving Main Config with Back
 * closes that link and the start page links again, that test-mode notifies lock pages, and that a
 * lost link empties the page.
 */
package com.melvitix.audiocontrol;

import static com.melvitix.audiocontrol.standin.HearingAid.HA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;

import com.melvitix.audiocontrol.func.FirstFragment;

import org.junit.Test;

/** The start page shows the link to the aid and opens the pages while it is up. */
public class FirstFragmentTest extends WithAid {

    @Test
    public void showsTheLinkedAidAndOpensMainConfig() throws Exception {
        MainActivity activity = startMain();
        View screen = activity.getWindow().getDecorView();
        // Name and address share one text view, joined by CRLF.
        assertEquals("Stand-in hearing aid\r\n00:11:22:33:44:55", text(screen, R.id.textView_bd_addr_name));
        View mainConfig = activity.findViewById(R.id.button_Page_main_config);
        assertEquals(View.VISIBLE, mainConfig.getVisibility());
        assertTrue(mainConfig.isEnabled());
        // Page 1's button is hidden outright rather than disabled.
        assertEquals(View.GONE, activity.findViewById(R.id.button_Page1_music_eq).getVisibility());

        openPage(activity, R.id.button_Page_main_config, R.id.main_config);
        // disconnected_view turning INVISIBLE and bt_model2 reading In use show that Main Config
        // has read the aid over the link.
        waitFor(() -> activity.findViewById(R.id.disconnected_view).getVisibility() == View.INVISIBLE
                && text(screen, R.id.bt_model2).equals("In use"));
    }

    @Test
    public void backFromMainConfigConnectsAgain() throws Exception {
        MainActivity activity = startMain();
        View screen = activity.getWindow().getDecorView();
        openPage(activity, R.id.button_Page_main_config, R.id.main_config);
        waitFor(() -> text(screen, R.id.bt_model2).equals("In use"));

        // Kept so the test can check that leaving the page closed this very DevObjSPP.
        DevObjSPP closedOnLeaving = AutoConnectSPP.getDevObjSPP();
        activity.onBackPressed();
        // The start page is back, the old link is closed, and AutoConnectSPP has linked again.
        waitFor(() -> page(activity) instanceof FirstFragment && !closedOnLeaving.isSocket()
                && AutoConnectSPP.isConnected());
        waitFor(() -> text(screen, R.id.textview_connection_status).equals("Connected")
                && activity.findViewById(R.id.button_Page_main_config).isEnabled());
        // Main Config must open a second time on the new link.
        openPage(activity, R.id.button_Page_main_config, R.id.main_config);
        waitFor(() -> activity.findViewById(R.id.disconnected_view).getVisibility() == View.INVISIBLE
                && text(screen, R.id.bt_model2).equals("In use"));
    }

    @Test
    public void testModesDisableTheirPagesUntilTheAidEndsThem() throws Exception {
        // The aid starts with HA item 0x11 at 02, so the start page finds a test mode on when it
        // reads the aid.
        aid.put(HA, 0x11, 0x02);
        MainActivity activity = startMain();
        int[] locked = {R.id.button_Page1_music_eq, R.id.button_Page3_Specific_Mode_Table, R.id.button_Page4_AFC_Config,
                R.id.button_Page5_INR_Config, R.id.button_Page7_Hearing_Test_Speaker_Reference, R.id.button_Page9_Mix_Mode};
        // Mix Mode is awaited as the sign the lock has been applied; the loop then checks every
        // locked button.
        waitFor(() -> !activity.findViewById(R.id.button_Page9_Mix_Mode).isEnabled());
        for (int id : locked) {
            assertFalse(activity.findViewById(id).isEnabled());
        }
        // Level and the hearing test restore page stay usable during a test mode.
        assertTrue(activity.findViewById(R.id.button_Page2_Level).isEnabled());
        assertTrue(activity.findViewById(R.id.button_Page10_hearing_mp_test_restore).isEnabled());

        // The aid reports 0x11 back at 0 by itself, which unlocks the pages; 0x12 at 3 then locks
        // them again.
        aid.changeOnItsOwn(0x11, 0);
        waitFor(() -> activity.findViewById(R.id.button_Page9_Mix_Mode).isEnabled());
        aid.changeOnItsOwn(0x12, 3);
        waitFor(() -> !activity.findViewById(R.id.button_Page4_AFC_Config).isEnabled());
    }

    /** The start page's refresh comes late from its mode read; the page opened meanwhile keeps the aid's reports. */
    @Test
    public void aLateRefreshLeavesTheOpenedPageTheListener() throws Exception {
        MainActivity activity = startMain();
        FirstFragment start = (FirstFragment) page(activity);
        View page = openPage(activity, R.id.button_Page10_hearing_mp_test_restore, R.id.page10_HearingTuning_MPTest_Restore);
        // A refresh forced after Page 10 is open, then run to the end on the main looper, plays
        // the late one.
        start.updateConnectionInfo();
        shadowOf(Looper.getMainLooper()).idle();
        aid.changeOnItsOwn(0x11, 1);
        // The switch turning on shows that the aid's notify still went to Page 10, not back to the
        // start page.
        waitFor(() -> ((CompoundButton) page.findViewById(R.id.switch_hearing_tuning_l)).isChecked());
    }

    @Test
    public void aLostLinkShowsNoConnection() throws Exception {
        MainActivity activity = startMain();
        aid.dropLink();
        waitFor(() -> text(activity.getWindow().getDecorView(), R.id.textview_connection_status).equals("No connection"));
        // The name and address are cleared, and Main Config can no longer be opened.
        assertEquals("", text(activity.getWindow().getDecorView(), R.id.textView_bd_addr_name));
        assertFalse(activity.findViewById(R.id.button_Page_main_config).isEnabled());
    }
}
