/*
 * Drives MainActivity2 against the aid from WithAid. startConfig opens the screen and waits until
 * the aid's values are shown. Each test then touches a slider or button, or makes the aid act, and
 * checks the bytes the aid stored and the preset row DbHelper holds. The left ear and the mode on
 * bt_model2 are the starting state, so RIGHT_TABLE stays unchanged unless the right ear is chosen.
 */
package com.melvitix.audiocontrol.func;

import static com.melvitix.audiocontrol.standin.HearingAid.HA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.melvitix.audiocontrol.MainActivity2;
import com.melvitix.audiocontrol.R;
import com.melvitix.audiocontrol.WithAid;
import com.melvitix.audiocontrol.database.DbHelper;
import com.melvitix.audiocontrol.database.EqEntity;
import com.melvitix.audiocontrol.standin.Phone;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The main config screen as MainActivity2 shows it, filled from the aid and written back to it. */
public class MainConfigTest extends WithAid {
    /**
     * The right half, bytes 18 to 35, of the aid's user EQ table HA 0x0D as it starts; tests that
     * change the left ear expect it untouched.
     */
    private static final byte[] RIGHT_TABLE = {0, -3, -2, -1, 0, 1, 2, 3, 4, 3, 2, 1, 0, -1, -2, -3, -4, 0};

    private MainActivity2 activity;

    private View screen() {
        return activity.getWindow().getDecorView();
    }

    /** MainActivity2 after the user allowed the permissions and the screen has read the aid. */
    private void startConfig() throws InterruptedException {
        // The wait ends once the aid's table is on screen: 3 at 1500 Hz is byte 4 of the starting
        // left table, and the disconnected view must be hidden.
        activity = Robolectric.buildActivity(MainActivity2.class).setup().get();
        Phone.allowPermissions(activity);
        waitFor(() -> activity.findViewById(R.id.disconnected_view) != null
                && activity.findViewById(R.id.disconnected_view).getVisibility() == View.INVISIBLE
                && text(screen(), R.id.text_1500_value).equals("3"));
        Phone.finishBackgroundWork();
        Phone.pass(800);
    }

    /**
     * Presses the bar at its middle and drags it vertically to the fraction `to` of its height;
     * here 0 gives +5 and 0.99 gives -5. The press must be taken by the bar, or the move and
     * release would not reach it.
     */
    private void slide(int id, float to) {
        View bar = activity.findViewById(id);
        assertTrue(touch(activity, bar, MotionEvent.ACTION_DOWN, 0.5f, 0.5f));
        touch(activity, bar, MotionEvent.ACTION_MOVE, 0.5f, to);
        touch(activity, bar, MotionEvent.ACTION_UP, 0.5f, to);
    }

    /**
     * Joins two ear tables into the 36-byte HA 0x0D payload; each argument needs at least 18 bytes
     * or arraycopy throws.
     */
    private static byte[] table(byte[] left, byte[] right) {
        byte[] table = new byte[36];
        System.arraycopy(left, 0, table, 0, 18);
        System.arraycopy(right, 0, table, 18, 18);
        return table;
    }

    /**
     * Background work is finished first so the preset write started by the screen is stored before
     * the query; the index is the row's position in queryAll.
     */
    private static EqEntity storedPreset(int index) throws InterruptedException {
        Phone.finishBackgroundWork();
        return DbHelper.getInstance().queryAll().get(index);
    }

    @Test
    public void sliderWritesTheEarsTableToTheAidAndThePreset() throws Exception {
        startConfig();
        assertEquals("In use", text(screen(), R.id.bt_model2));
        assertEquals("Connected", text(screen(), R.id.bt_left_ear));
        assertEquals("Choose", text(screen(), R.id.bt_right_ear));
        assertEquals("1", text(screen(), R.id.text_500_value));
        assertEquals("1", text(screen(), R.id.text_7500_value));

        slide(R.id.seek_500_hz, 0f);
        assertEquals("5", text(screen(), R.id.text_500_value));
        // The aid's starting 0x0C value 3 becomes 1 with the left ear chosen; the right-ear test
        // gets 2.
        assertArrayEquals(new byte[] {1}, aid.get(HA, 0x0C));
        // 500 Hz at +5 sets "0 Hz" three steps lower and 1000 Hz between 500 and 1500 Hz.
        assertArrayEquals(table(new byte[] {0, 2, 5, 4, 3, 2, 1, 0, -1, -2, -1, 0, 1, 2, 3, 2, 1, 0}, RIGHT_TABLE),
                aid.get(HA, 0x0D));
        // The preset keeps each band as the table value plus 5: +5 at 500 Hz is stored as 10, the
        // lowered 2 as 7, 4 at 1000 Hz as 9 and 3 at 1500 Hz as 8.
        EqEntity preset = storedPreset(2);
        assertEquals(10, preset.getKhz500());
        assertEquals(7, preset.getKhz0());
        assertEquals(9, preset.getKhz1000());
        assertEquals(8, preset.getKhz1500());
    }

    @Test
    public void modeButtonSetsTheAidsMode() throws Exception {
        startConfig();
        activity.findViewById(R.id.bt_model4).performClick();
        // Mode buttons map to 0-based mode indices, so bt_model4 writes 3; its label changes only
        // later, hence the wait.
        assertArrayEquals(new byte[] {3}, aid.get(HA, 0x05));
        waitFor(() -> text(screen(), R.id.bt_model4).equals("In use"));
        assertEquals("Choose", text(screen(), R.id.bt_model2));
    }

    @Test
    public void choosingTheOtherEarShowsAndWritesItsTable() throws Exception {
        startConfig();
        activity.findViewById(R.id.bt_right_ear).performClick();
        assertEquals("Connected", text(screen(), R.id.bt_right_ear));
        assertEquals("Choose", text(screen(), R.id.bt_left_ear));
        // The right ear's table is shown: 500 Hz reads -2, byte 2 of RIGHT_TABLE.
        waitFor(() -> text(screen(), R.id.text_500_value).equals("-2"));
        Phone.finishBackgroundWork();
        Phone.pass(100);

        slide(R.id.seek_7500_hz, 0.99f);
        assertEquals("-5", text(screen(), R.id.text_7500_value));
        assertArrayEquals(new byte[] {2}, aid.get(HA, 0x0C));
        // 7500 Hz is byte 16 of an ear's table: it goes from -4 to -5 and byte 15 from -3 to -4,
        // while the left half keeps its values.
        byte[] right = RIGHT_TABLE.clone();
        right[15] = -4;
        right[16] = -5;
        assertArrayEquals(table(new byte[] {0, -2, 1, 2, 3, 2, 1, 0, -1, -2, -1, 0, 1, 2, 3, 2, 1, 0}, right),
                aid.get(HA, 0x0D));
    }

    @Test
    public void resetSendsAFlatTableForTheEar() throws Exception {
        startConfig();
        activity.findViewById(R.id.reset).performClick();
        assertEquals("0", text(screen(), R.id.text_1500_value));
        // Reset sends 18 zero bytes for the chosen ear and the other half as it was; in the
        // preset, 0 is stored as 5.
        assertArrayEquals(table(new byte[18], RIGHT_TABLE), aid.get(HA, 0x0D));
        assertEquals(5, storedPreset(2).getKhz1500());
    }

    @Test
    public void volumeBarSetsTheLevelAndFollowsTheAid() throws Exception {
        startConfig();
        View volume = activity.findViewById(R.id.seek_volume_change);
        touch(activity, volume, MotionEvent.ACTION_DOWN, 0.99f, 0.5f);
        touch(activity, volume, MotionEvent.ACTION_UP, 0.99f, 0.5f);
        // The touch near the right end raises the left level from 2 to 4, the top of the aid's
        // five levels 0 to 4, while the right keeps 3.
        assertArrayEquals(new byte[] {4, 3}, aid.get(HA, 0x01));
        assertEquals(4, storedPreset(2).getVolume());

        // The aid's own button steps both sides down and reports them; the slide then writes the
        // preset again, and its volume 3 shows the screen took the reported level.
        aid.pressLevelButton(false);
        Phone.pass(200);
        slide(R.id.seek_2500_hz, 0.5f);
        assertEquals(3, storedPreset(2).getVolume());
    }

    @Test
    public void followsTheEarLinkAndShowsALostLink() throws Exception {
        startConfig();
        // 0x41 keeps the both-ears bit 6 and sets bit 0, which moves the phone to the right ear;
        // the screen follows and shows that ear's table.
        aid.changeEarLink(0x41);
        waitFor(() -> text(screen(), R.id.bt_right_ear).equals("Connected") && text(screen(), R.id.text_500_value).equals("-2"));
        assertEquals("Choose", text(screen(), R.id.bt_left_ear));

        aid.dropLink();
        waitFor(() -> activity.findViewById(R.id.disconnected_view).getVisibility() == View.VISIBLE);
        assertEquals("Waiting", text(screen(), R.id.bt_left_ear));
        assertEquals("Waiting", text(screen(), R.id.bt_right_ear));
        assertFalse(touch(activity, activity.findViewById(R.id.reset), MotionEvent.ACTION_DOWN, 0.5f, 0.5f));
    }
}
