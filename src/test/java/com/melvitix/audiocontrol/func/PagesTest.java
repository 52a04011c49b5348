/*
 * Runs each page of MainActivity against the aid from WithAid. A test starts the app, opens the
 * page through its button and waits for the values read from the aid's starting settings. It then
 * acts as the user and checks the exact bytes the aid stored for the command. Changes the aid
 * makes itself come through changeOnItsOwn, pressLevelButton or pressModeButton as notify frames.
 * Most tests end with a test-mode notify or dropLink, followed by waitForStartPage.
 */
package com.melvitix.audiocontrol.func;

import static com.melvitix.audiocontrol.standin.HearingAid.DSP;
import static com.melvitix.audiocontrol.standin.HearingAid.HA;
import static com.melvitix.audiocontrol.standin.HearingAid.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.melvitix.audiocontrol.MainActivity;
import com.melvitix.audiocontrol.R;
import com.melvitix.audiocontrol.WithAid;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/**
 * Each page reads its settings from the aid, shows them, sends the user's change, and goes back to
 * the start page on a lost link or, where it does, when the aid reports a test mode.
 */
public class PagesTest extends WithAid {

    /**
     * Reads the checked state of a switch or check box under root; the view must be a
     * CompoundButton or the cast fails.
     */
    private static boolean checked(View root, int id) {
        return ((CompoundButton) root.findViewById(id)).isChecked();
    }

    @Test
    public void systemInfo() throws Exception {
        MainActivity activity = startMain();
        View page = openPage(activity, R.id.button_Page0_system_info, R.id.page11_System_info);
        // Customer info arrives as two notify frames, left then right, so once the right text is
        // shown the left one has arrived too.
        waitFor(() -> text(page, R.id.editText_customer_info_right).equals("HA-R 2026-0002"));
        // Device 0x07 holds 1, 0, which shows as GRS_Left; the firmware bytes 1, 0, 7 of each side
        // show as 1.0.7.
        assertEquals("GRS_Left", text(page, R.id.editText_channel_setting));
        assertEquals("GRS_Left", text(page, R.id.editText_conn_status));
        assertEquals("1.0.7", text(page, R.id.editText_fw_version_left));
        assertEquals("1.0.7", text(page, R.id.editText_fw_version_right));
        assertEquals("90", text(page, R.id.editText_battery_level_left));
        assertEquals("85", text(page, R.id.editText_battery_level_right));
        assertEquals("HA-L 2026-0001", text(page, R.id.editText_customer_info_left));
        assertTrue(checked(page, R.id.switch_ha_switch_on2));

        // Turning the switch off writes 0 to HA 0x15; the aid then turns itself back on, and the
        // switch follows its notify.
        page.findViewById(R.id.switch_ha_switch_on2).performClick();
        assertArrayEquals(bytes(0), aid.get(HA, 0x15));
        aid.changeOnItsOwn(0x15, 1);
        waitFor(() -> checked(page, R.id.switch_ha_switch_on2));
        assertArrayEquals(bytes(1), aid.get(HA, 0x15));

        // 0x12 at 3 reports the MP test mode, which sends this page back to the start page.
        aid.changeOnItsOwn(0x12, 3);
        waitForStartPage(activity);
    }

    @Test
    public void musicEq() throws Exception {
        MainActivity activity = startMain();
        View page = openPage(activity, R.id.button_Page1_music_eq, R.id.page1_Music_EQ);
        View left = page.findViewById(R.id.include_music_eq_l);
        View right = page.findViewById(R.id.include_music_eq_r);
        assertEquals("Left", text(left, R.id.textView_music_eq_left_right));
        assertEquals("Right", text(right, R.id.textView_music_eq_left_right));
        // Left overall -2 and right 1 are the two bytes of DSP 0x08; the left panel's 32 Hz value
        // 2 is byte 0 of DSP 0x07.
        assertEquals("-2", text(left.findViewById(R.id.include_overall), R.id.editTextNumber_music_eq_db));
        assertEquals("1", text(right.findViewById(R.id.include_overall), R.id.editTextNumber_music_eq_db));
        assertEquals("2", text(left.findViewById(R.id.include_32), R.id.editTextNumber_music_eq_db));
        assertEquals("2", text(right.findViewById(R.id.include_2000), R.id.editTextNumber_music_eq_db));
        assertTrue(checked(left, R.id.switch_music_eq));

        // One press on the left 32 Hz band raises byte 0 from 2 to 3, and the whole twenty-byte
        // table is sent with the right half as read.
        left.findViewById(R.id.include_32).findViewById(R.id.button_music_eq_increase).performClick();
        assertArrayEquals(bytes(3, 1, 0, 0, -1, 0, 1, 2, 3, 0, 1, 1, 0, -2, -1, 0, 2, 2, 1, 0), aid.get(DSP, 0x07));
        // Lowering the right overall gain writes both sides: -2 kept for the left and 1 lowered to
        // 0.
        right.findViewById(R.id.include_overall).findViewById(R.id.button_music_eq_decrease).performClick();
        assertArrayEquals(bytes(-2, 0), aid.get(DSP, 0x08));
        // The left panel's switch off writes 0 to DSP 0x06, which holds a single byte.
        left.findViewById(R.id.switch_music_eq).performClick();
        assertArrayEquals(bytes(0), aid.get(DSP, 0x06));

        // Hearing tuning mode 2, reported by the aid, sends the page back.
        aid.changeOnItsOwn(0x11, 2);
        waitForStartPage(activity);
    }

    @Test
    public void musicEqInStereoSendsOnePanelForBothSides() throws Exception {
        // Device 0x07's first byte at 0 marks stereo, where the starting 1 is GRS, so the page
        // shows one panel and hides the right one.
        aid.put(0x00, 0x07, 0, 0);
        MainActivity activity = startMain();
        View page = openPage(activity, R.id.button_Page1_music_eq, R.id.page1_Music_EQ);
        View left = page.findViewById(R.id.include_music_eq_l);
        assertEquals("Stereo", text(left, R.id.textView_music_eq_left_right));
        assertEquals(View.GONE, page.findViewById(R.id.include_music_eq_r).getVisibility());

        // Lowering 16000 Hz, the last of the ten bands, takes it from 0 to -1, and the one panel's
        // ten values are sent for both sides: the left values appear twice and replace the right
        // half.
        left.findViewById(R.id.include_16000).findViewById(R.id.button_music_eq_decrease).performClick();
        assertArrayEquals(bytes(2, 1, 0, 0, -1, 0, 1, 2, 3, -1, 2, 1, 0, 0, -1, 0, 1, 2, 3, -1), aid.get(DSP, 0x07));
        // The overall gain goes from the left's -2 to -1, and that one value is written for both
        // sides.
        left.findViewById(R.id.include_overall).findViewById(R.id.button_music_eq_increase).performClick();
        assertArrayEquals(bytes(-1, -1), aid.get(DSP, 0x08));
    }

    @Test
    public void level() throws Exception {
        MainActivity activity = startMain();
        View page = openPage(activity, R.id.button_Page2_Level, R.id.page1_Level);
        Spinner left = page.findViewById(R.id.spinner_left_level);
        Spinner right = page.findViewById(R.id.spinner_right_level);
        CheckBox sync = page.findViewById(R.id.checkBox_level_sync_switch);
        // The spinner holds HA 0x08's level count of 5; left index 2 and right 3 come from HA
        // 0x01, and sync is on from HA 0x04.
        waitFor(() -> left.getCount() == 5 && left.getSelectedItemPosition() == 2 && left.isEnabled());
        assertEquals(3, right.getSelectedItemPosition());
        assertTrue(sync.isChecked());
        assertEquals(View.VISIBLE, sync.getVisibility());

        // With sync on, raising the left gives 3 on both sides, the left's new level, not the
        // right's 3 stepped to 4; the down press then gives 2 on both.
        page.findViewById(R.id.button_level_up_left).performClick();
        waitFor(() -> left.getSelectedItemPosition() == 3);
        assertArrayEquals(bytes(3, 3), aid.get(HA, 0x01));
        page.findViewById(R.id.button_level_down).performClick();
        waitFor(() -> left.getSelectedItemPosition() == 2);
        assertArrayEquals(bytes(2, 2), aid.get(HA, 0x01));
        // Unticking sync writes 0 to HA 0x04; the aid's own up button still steps both sides from
        // 2 to 3, and both spinners follow its notify.
        sync.performClick();
        assertArrayEquals(bytes(0), aid.get(HA, 0x04));
        aid.pressLevelButton(true);
        waitFor(() -> left.getSelectedItemPosition() == 3 && right.getSelectedItemPosition() == 3);
        // Without sync, choosing a left level changes only the left byte, first to 0 and then back
        // to 3, while the right stays 3.
        left.setSelection(0);
        waitFor(() -> Arrays.equals(bytes(0, 3), aid.get(HA, 0x01)));
        left.setSelection(3);
        waitFor(() -> Arrays.equals(bytes(3, 3), aid.get(HA, 0x01)));

        aid.dropLink();
        waitForStartPage(activity);
    }

    @Test
    public void specificModeTable() throws Exception {
        MainActivity activity = startMain();
        View page = openPage(activity, R.id.button_Page3_Specific_Mode_Table, R.id.page3_Specific_Mode_Table);
        Spinner mode = page.findViewById(R.id.spinner_mode_index);
        // The aid's mode index 1 picks byte 1 of the mode table, 0x12, whose bits set the boxes
        // shown.
        waitFor(() -> checked(page, R.id.checkBox_MFA_switch_R) && checked(page, R.id.checkBox_NR_switch)
                && page.findViewById(R.id.checkBox_NR_switch).isEnabled());
        assertEquals(1, mode.getSelectedItemPosition());
        assertFalse(checked(page, R.id.checkBox_MFA_switch_L));
        assertFalse(checked(page, R.id.checkBox_LowCut_switch_L));
        assertEquals(0, ((Spinner) page.findViewById(R.id.spinner_NR_Level)).getSelectedItemPosition());

        // Ticking LowCut left adds 0x04 to mode 1's byte, turning 0x12 into 0x16; the aid's set
        // replaces only that byte of the table.
        page.findViewById(R.id.checkBox_LowCut_switch_L).performClick();
        assertArrayEquals(bytes(0x31, 0x16, 0x00, 0x5F), aid.get(HA, 0x09));

        // Mode 2's byte is made 0xE1 before the aid's button steps the mode from 1 to 2 of four.
        // The page must then read the new mode's byte: NR off, MFA left on and NR level 8.
        aid.put(HA, 0x09, 0x31, 0x16, 0xE1, 0x5F);
        aid.pressModeButton(true);
        waitFor(() -> mode.getSelectedItemPosition() == 2 && !checked(page, R.id.checkBox_NR_switch)
                && checked(page, R.id.checkBox_MFA_switch_L) && page.findViewById(R.id.checkBox_NR_switch).isEnabled());
        assertArrayEquals(bytes(2), aid.get(HA, 0x05));
        assertEquals("8", ((Spinner) page.findViewById(R.id.spinner_NR_Level)).getSelectedItem().toString());
        // MFA right adds 0x02 to mode 2's byte, turning 0xE1 into 0xE3.
        page.findViewById(R.id.checkBox_MFA_switch_R).performClick();
        assertArrayEquals(bytes(0x31, 0x16, 0xE3, 0x5F), aid.get(HA, 0x09));

        // The table now has three bytes, so when the aid steps to mode 3 it answers the get with
        // status 0x05, parameter error, and the page shows a dialog.
        aid.put(HA, 0x09, 0x31, 0x16, 0xE3);
        aid.pressModeButton(true);
        waitFor(() -> mode.getSelectedItemPosition() == 3 && page.findViewById(R.id.checkBox_NR_switch).isEnabled()
                && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Choosing mode 2 in the spinner writes 2 to HA 0x05 and reads its byte 0xE3 again, which
        // shows MFA left checked.
        mode.setSelection(2);
        waitFor(() -> Arrays.equals(bytes(2), aid.get(HA, 0x05)) && checked(page, R.id.checkBox_MFA_switch_L)
                && page.findViewById(R.id.checkBox_NR_switch).isEnabled());

        aid.changeOnItsOwn(0x12, 3);
        waitForStartPage(activity);
    }

    @Test
    public void afcConfig() throws Exception {
        MainActivity activity = startMain();
        View page = openPage(activity, R.id.button_Page4_AFC_Config, R.id.page4_AFC_Config);
        CheckBox left = page.findViewById(R.id.checkBox_AFC_switch_L);
        // HA 0x0A starts at 0x05, which shows AFC left on and AFC right off.
        waitFor(() -> left.isChecked() && left.isEnabled());
        assertFalse(checked(page, R.id.checkBox_AFC_switch_R));
        assertEquals(View.INVISIBLE, page.findViewById(R.id.checkBox_AFC_GR_switch_L).getVisibility());

        // Ticking AFC right adds 0x02, turning 0x05 into 0x07.
        page.findViewById(R.id.checkBox_AFC_switch_R).performClick();
        waitFor(() -> Arrays.equals(bytes(0x07), aid.get(HA, 0x0A)));

        aid.changeOnItsOwn(0x11, 1);
        waitForStartPage(activity);
    }

    @Test
    public void inrConfig() throws Exception {
        MainActivity activity = startMain();
        View page = openPage(activity, R.id.button_Page5_INR_Config, R.id.page5_INR_Config);
        Spinner insensitivityLeft = page.findViewById(R.id.spinner_INR_insensitivity_L);
        // HA 0x0B is one little-endian word, 0x00030105 from the bytes 05 01 03 00; the boxes and
        // spinners are read from it.
        waitFor(() -> checked(page, R.id.checkBox_INR_switch_R) && insensitivityLeft.getSelectedItemPosition() == 2
                && insensitivityLeft.isEnabled());
        assertTrue(checked(page, R.id.checkBox_INR_switch_L));
        assertEquals(1, ((Spinner) page.findViewById(R.id.spinner_INR_insensitivity_R)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) page.findViewById(R.id.spinner_INR_gain_L)).getSelectedItemPosition());
        assertEquals(View.GONE, page.findViewById(R.id.spinner_INR_gain_index_L).getVisibility());

        // Unticking INR right turns byte 2 from 0x03 to 0x02, so the word goes from 0x00030105 to
        // 0x00020105 and the other bytes are kept.
        page.findViewById(R.id.checkBox_INR_switch_R).performClick();
        assertArrayEquals(bytes(0x05, 0x01, 0x02, 0x00), aid.get(HA, 0x0B));

        aid.changeOnItsOwn(0x11, 1);
        waitForStartPage(activity);
    }

    @Test
    public void userEqTable() throws Exception {
        MainActivity activity = startMain();
        View page = openPage(activity, R.id.button_Page6_User_EQ_Swith_and_Table, R.id.page6_User_EQ_Swith_and_Table);
        EditText left2 = page.findViewById(R.id.editTextNumberSigned_eq_l_2);
        // Right field 1 shows -3 and left field 2 shows 1: byte 1 of the right half and byte 2 of
        // the left half of HA 0x0D.
        waitFor(() -> text(page, R.id.editTextNumberSigned_eq_r_1).equals("-3") && page.findViewById(R.id.button_apply).isEnabled());
        assertEquals("1", left2.getText().toString());
        assertTrue(checked(page, R.id.checkBox_User_EQ_Switch_R));
        assertEquals(View.INVISIBLE, page.findViewById(R.id.editTextNumberSigned_eq_l_17).getVisibility());

        // The typed -32 and the cleared right switch reach the aid only on apply. HA 0x0C goes
        // from 3 to 1, and 0x0D carries -32 at byte 2 with every other byte as read.
        left2.setText("-32");
        page.findViewById(R.id.checkBox_User_EQ_Switch_R).performClick();
        page.findViewById(R.id.button_apply).performClick();
        assertArrayEquals(bytes(1), aid.get(HA, 0x0C));
        assertArrayEquals(bytes(0, -2, -32, 2, 3, 2, 1, 0, -1, -2, -1, 0, 1, 2, 3, 2, 1, 0,
                0, -3, -2, -1, 0, 1, 2, 3, 4, 3, 2, 1, 0, -1, -2, -3, -4, 0), aid.get(HA, 0x0D));

        // A lost link sends this page back as well.
        aid.dropLink();
        waitForStartPage(activity);
    }

    @Test
    public void hearingTestSpeakerReference() throws Exception {
        MainActivity activity = startMain();
        View page = openPage(activity, R.id.button_Page7_Hearing_Test_Speaker_Reference,
                R.id.page7_Hearing_Test_Speaker_Reference);
        // Both sides arrive as notify frames, left first, so waiting for the right's tenth value,
        // -28, also covers the left's values 10 to 28.
        waitFor(() -> text(page, R.id.editTextNumberSigned_htsr_r_10).equals("-28"));
        assertEquals("10", text(page, R.id.editTextNumberSigned_htsr_l_1));
        assertEquals("28", text(page, R.id.editTextNumberSigned_htsr_l_10));
        assertEquals("-10", text(page, R.id.editTextNumberSigned_htsr_r_1));

        aid.changeOnItsOwn(0x11, 1);
        waitForStartPage(activity);
    }

    @Test
    public void pureToneGenerator() throws Exception {
        MainActivity activity = startMain();
        View page = openPage(activity, R.id.button_Page8_Pure_Tone_Generator, R.id.page8_Pure_Tone_Generator);
        View left = page.findViewById(R.id.include1_left);
        View right = page.findViewById(R.id.include2_right);
        assertEquals("Left", text(left, R.id.textView_left_or_right));
        // HA 0x0F stores the frequencies little-endian: 0xE8 0x03 is 1000 and 0xD0 0x07 is 2000.
        assertEquals("1000", text(left, R.id.editTextNumber_freq));
        assertEquals("-30", text(left, R.id.editTextNumber_db));
        assertEquals("2000", text(right, R.id.editTextNumber_freq));
        assertEquals("-24", text(right, R.id.editTextNumber_db));
        assertFalse(checked(left, R.id.switch_lr));

        // The left 4k button writes 0xA0 0x0F, which is 4000, and keeps every other byte as read.
        left.findViewById(R.id.button_freq_4k).performClick();
        assertArrayEquals(bytes(0, 0xA0, 0x0F, -30, 0xD0, 0x07, -24), aid.get(HA, 0x0F));
        // The 6 dB button and one increase leave the right at -5, the value carried in the write
        // the left switch makes.
        right.findViewById(R.id.button_db_6).performClick();
        right.findViewById(R.id.button_db_increase).performClick();
        assertEquals("-5", text(right, R.id.editTextNumber_db));
        // The left switch turns the first byte from 0 to 1.
        left.findViewById(R.id.switch_lr).performClick();
        assertArrayEquals(bytes(1, 0xA0, 0x0F, -30, 0xD0, 0x07, -5), aid.get(HA, 0x0F));

        // The aid clears that byte on its own, and the switch follows the notify.
        aid.changeOnItsOwn(0x0F, 0);
        waitFor(() -> !checked(left, R.id.switch_lr));
        aid.changeOnItsOwn(0x11, 1);
        waitForStartPage(activity);
    }

    @Test
    public void mixMode() throws Exception {
        MainActivity activity = startMain();
        View page = openPage(activity, R.id.button_Page9_Mix_Mode, R.id.page9_Mix_Mode);
        View a2dp = page.findViewById(R.id.include_a2dp);
        View sco = page.findViewById(R.id.include_sco);
        View vp = page.findViewById(R.id.include_vp);
        // The A2DP entry 0x2B, -10, 5 accounts for its checked left switches, its unchecked right
        // DRC and its -10 dB left gain.
        assertEquals("SCO Mix Mode", text(sco, R.id.textView_mix_mode));
        assertTrue(checked(a2dp, R.id.switch_drc_switch_l));
        assertTrue(checked(a2dp, R.id.switch_mfa_switch_l));
        assertFalse(checked(a2dp, R.id.switch_drc_switch_r));
        assertEquals("-10", text(a2dp, R.id.editTextNumber_left_db));
        assertTrue(checked(sco, R.id.switch_drc_switch_l));
        assertTrue(checked(vp, R.id.switch_mfa_switch_r));

        // SCO's left MFA adds 0x08 to its flags, turning 0x03 into 0x0B; all nine bytes are
        // written.
        sco.findViewById(R.id.switch_mfa_switch_l).performClick();
        assertArrayEquals(bytes(0x2B, -10, 5, 0x0B, 0, 0, 0x11, 3, -3), aid.get(HA, 0x10));
        // VP's right gain goes from -3 to -2, and the A2DP 0 dB button then sets both A2DP gains,
        // -10 and 5, to 0.
        vp.findViewById(R.id.button_right_increase).performClick();
        a2dp.findViewById(R.id.button_0_db).performClick();
        assertArrayEquals(bytes(0x2B, 0, 0, 0x0B, 0, 0, 0x11, 3, -2), aid.get(HA, 0x10));

        aid.changeOnItsOwn(0x12, 3);
        waitForStartPage(activity);
    }

    @Test
    public void hearingTuningMpTestRestore() throws Exception {
        MainActivity activity = startMain();
        // The tuning byte is set to 1 after start but before the page opens, so the page shows the
        // left tuning as on.
        aid.put(HA, 0x11, 1);
        View page = openPage(activity, R.id.button_Page10_hearing_mp_test_restore, R.id.page10_HearingTuning_MPTest_Restore);
        assertTrue(checked(page, R.id.switch_hearing_tuning_l));
        // Tuning left writes 1 and right 2 to HA 0x11, off writes 0; while either is on, MP test
        // and restore stay disabled.
        assertFalse(page.findViewById(R.id.switch_mp_test_mode_on).isEnabled());
        assertFalse(page.findViewById(R.id.button_restore_all).isEnabled());
        page.findViewById(R.id.switch_hearing_tuning_l).performClick();
        assertArrayEquals(bytes(0), aid.get(HA, 0x11));
        assertEquals("Switch(L)", text(page, R.id.switch_hearing_tuning_l));
        assertEquals(View.VISIBLE, page.findViewById(R.id.switch_hearing_tuning_r).getVisibility());
        assertFalse(checked(page, R.id.switch_mp_test_mode_on));

        page.findViewById(R.id.switch_hearing_tuning_r).performClick();
        assertArrayEquals(bytes(2), aid.get(HA, 0x11));
        assertFalse(page.findViewById(R.id.switch_mp_test_mode_on).isEnabled());
        assertFalse(page.findViewById(R.id.button_restore_all).isEnabled());
        page.findViewById(R.id.switch_hearing_tuning_r).performClick();
        assertArrayEquals(bytes(0), aid.get(HA, 0x11));
        // MP test mode on writes 3 to HA 0x12 and disables tuning; restore is enabled again once
        // it is off.
        page.findViewById(R.id.switch_mp_test_mode_on).performClick();
        assertArrayEquals(bytes(3), aid.get(HA, 0x12));
        assertFalse(page.findViewById(R.id.switch_hearing_tuning_l).isEnabled());
        page.findViewById(R.id.switch_mp_test_mode_on).performClick();
        assertTrue(page.findViewById(R.id.button_restore_all).isEnabled());

        // 0x0A is cleared first so the restore can be seen: the aid's restore brings back its
        // starting 0x05.
        aid.put(HA, 0x0A, 0);
        page.findViewById(R.id.button_restore_all).performClick();
        assertArrayEquals(bytes(0x05), aid.get(HA, 0x0A));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Info", text(dialog.getWindow().getDecorView(), R.id.text_dialog_title));
        assertEquals("Restore all settings successfully", text(dialog.getWindow().getDecorView(), R.id.text_dialog_message));

        // Unlike the other pages, this one stays open when the aid reports tuning mode, and its
        // switch follows; only the lost link sends it back.
        aid.changeOnItsOwn(0x11, 1);
        waitFor(() -> checked(page, R.id.switch_hearing_tuning_l) && !page.findViewById(R.id.button_restore_other).isEnabled());
        assertEquals(R.id.page10_HearingTuning_MPTest_Restore, destination(activity));
        aid.dropLink();
        waitForStartPage(activity);
    }
}
