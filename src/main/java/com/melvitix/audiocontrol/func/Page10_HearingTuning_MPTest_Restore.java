/*
 * Lets the user turn the device's hearing tuning mode (per side, or both at once in stereo) and MP
 * test mode on or off, and restore settings. The mode state lives in public flags on the DevObjSPP
 * object. init_option reads that state from the device only when none of those flags is set, and
 * each Set command updates the flags afterwards. enableSwitch turns the flags into the checked and
 * enabled state of every control, so the two modes lock each other out and the restore buttons
 * work only while both are off. _is_showing_option suppresses commands while switches are changed
 * from code.
 */
package com.melvitix.audiocontrol.func;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.melvitix.audiocontrol.AutoConnectSPP;
import com.melvitix.audiocontrol.DevObjSPP;
import com.melvitix.audiocontrol.INotifyListener;
import com.melvitix.audiocontrol.R;
import com.melvitix.audiocontrol.UIUtils;
import com.melvitix.audiocontrol.Utils;

public class Page10_HearingTuning_MPTest_Restore extends Fragment implements INotifyListener,
        CompoundButton.OnCheckedChangeListener, Button.OnClickListener {

    static String TAG = "AW_HA";

    /**
     * The IS_HA_* flags on this object are the mode state this page reads and writes.
     */
    DevObjSPP _dev;

    /**
     * Set while switches change from code; send_command_ht and send_command_mt return early while
     * it is true.
     */
    boolean _is_showing_option = false;
    /**
     * True when the channel-settings byte is 0; then one switch drives both sides.
     */
    boolean _is_stereo = false;
    Switch _switch_hearing_tuning_l;
    Switch _switch_hearing_tuning_r;
    Switch _switch_mp_test_mode_on;
    Button _button_restore_all;
    Button _button_restore_other;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i(TAG, "-------------------------Page10_HearingTuning_MPTest_Restore.onViewCreated()-------------------------");
        try {
            Activity a = getActivity();
            if (a!=null) {
                a.setTitle(R.string.page10_hearing_mp_test_restore);
                UIUtils.setDisplayHomeAsUpEnabled(a, true);
            }
            _dev = AutoConnectSPP.getDevObjSPP();
            _dev.setINotifyListener(this);

            // Views and listeners first, then enableSwitch shows the cached flags, then
            // init_option may overwrite them with the device's answers.
            init_ui(view);
            enableSwitch();
            init_option();
        } catch (Exception ee) {
            Log.e(TAG, ee.getMessage(), ee);
            UIUtils.showDialog(getActivity(), R.string.warning, ee.getMessage());
        }
    }

    void init_ui(View view) {
        _switch_hearing_tuning_l = view.findViewById(R.id.switch_hearing_tuning_l);
        _switch_hearing_tuning_r = view.findViewById(R.id.switch_hearing_tuning_r);
        _switch_mp_test_mode_on = view.findViewById(R.id.switch_mp_test_mode_on);
        _button_restore_all = view.findViewById(R.id.button_restore_all);
        _button_restore_other = view.findViewById(R.id.button_restore_other);

        // Listeners are attached before any setChecked from code, so those calls rely on
        // _is_showing_option to stay silent.
        _switch_hearing_tuning_l.setOnCheckedChangeListener(this);
        _switch_hearing_tuning_r.setOnCheckedChangeListener(this);
        _switch_mp_test_mode_on.setOnCheckedChangeListener(this);
        _button_restore_all.setOnClickListener(this);
        _button_restore_other.setOnClickListener(this);
    }

    void init_option() {
        try {
            byte[] v = _dev.send_HA_Device_command("GET_DEVICE_CHANNEL_SETTINGS", HA_Commands.GET_DEVICE_CHANNEL_SETTINGS);
            // Only a channel byte of 0 counts as stereo; any other value shows separate L and R
            // switches.
            _is_stereo = (v[3] == 0x00);
            Log.i(TAG, "_is_stereo=" + _is_stereo);
            showStereo();

            // Switch Hearing Tuning MPTest
            boolean is_ht_on = AutoConnectSPP.getDevObjSPP().IS_HA_HEARINGTUNINGMODE_L_ON
                    || AutoConnectSPP.getDevObjSPP().IS_HA_HEARINGTUNINGMODE_R_ON;
            boolean is_mt_on = AutoConnectSPP.getDevObjSPP().IS_HA_MPTESTMODE_L_ON;
            boolean is_on = is_ht_on || is_mt_on;
            Log.i(TAG, "is_ht_on=" + is_ht_on);
            Log.i(TAG, "is_mt_on=" + is_mt_on);

            // If any mode is already flagged on, the device is not queried, and the switches keep
            // the state enableSwitch set from the flags.
            if (is_on) return;

            // Raised so the setChecked calls below do not send Set commands; the finally block
            // lowers it again.
            _is_showing_option = true;
            Log.i(TAG, "init_option_is_showing_option=" + _is_showing_option);

            v = _dev.send_HA_HA_command("Get_HA_HEARINGTUNINGMODE_SWITCH", false, HA_Commands.SetGet_HA_HEARINGTUNINGMODE_SWITCH);
            Log.i(TAG, "Get_HA_HEARINGTUNINGMODE_SWITCH=" + Utils.toHexString(v, -1));
            // Bit 0 of the reply byte is the left side and bit 1 the right, so 0x03 checks both
            // switches and 0x02 only the right.
            byte s = v[4];
            _switch_hearing_tuning_l.setChecked((s & 1) > 0);
            _switch_hearing_tuning_r.setChecked((s & 2) > 0);
            v = _dev.send_HA_HA_command("Get_HA_MPTESTMODE_SWITCH", false, HA_Commands.SetGet_HA_MPTESTMODE_SWITCH);
            Log.i(TAG, "Get_HA_MPTESTMODE_SWITCH=" + Utils.toHexString(v, -1));
            s = v[4];
            // MP test counts as on only for the exact value 0x03, the same value send_command_mt
            // writes.
            _switch_mp_test_mode_on.setChecked(s == 0x03);
            // The cached flags and the locks follow what the device reported.
            _dev.IS_HA_HEARINGTUNINGMODE_L_ON = _switch_hearing_tuning_l.isChecked();
            _dev.IS_HA_HEARINGTUNINGMODE_R_ON = _switch_hearing_tuning_r.isChecked();
            _dev.IS_HA_MPTESTMODE_L_ON = _switch_mp_test_mode_on.isChecked();
            // Applies the flags just stored to the switch locks and the restore buttons.
            enableSwitch();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            UIUtils.showDialog(getActivity(), R.string.warning, e.getMessage());
        } finally {
            _is_showing_option = false;
            Log.i(TAG, "init_option_is_showing_option=" + _is_showing_option);
        }
    }

    void showStereo() {
        if (_is_stereo) {
            // In stereo the right switch is hidden and the left one stands for both sides.
            _switch_hearing_tuning_l.setText("Switch");
            _switch_hearing_tuning_r.setVisibility(View.GONE);
        } else {
            _switch_hearing_tuning_l.setText("Switch(L)");
            _switch_hearing_tuning_r.setText("Switch(R)");
            _switch_hearing_tuning_r.setVisibility(View.VISIBLE);
        }
    }

    void enableSwitch() throws Exception {
        // Switch Hearing Tuning MPTest
        boolean is_ht_on = AutoConnectSPP.getDevObjSPP().IS_HA_HEARINGTUNINGMODE_L_ON
                || AutoConnectSPP.getDevObjSPP().IS_HA_HEARINGTUNINGMODE_R_ON;
        boolean is_mt_on = AutoConnectSPP.getDevObjSPP().IS_HA_MPTESTMODE_L_ON;
        boolean is_on = is_ht_on || is_mt_on;
        Log.d(TAG, "is_ht_on=" + is_ht_on);
        Log.d(TAG, "is_mt_on=" + is_mt_on);
        Log.d(TAG, "is_on=" + is_on);

        // Restore is offered only while neither mode is on.
        boolean enabled = !is_on;
        _button_restore_all.setEnabled(enabled);
        _button_restore_other.setEnabled(enabled);

        // Guard up so these setChecked calls do not trigger send_command_ht or send_command_mt.
        _is_showing_option = true;

        // Hearing tuning on locks the MP test switch; if both modes are flagged, all three
        // switches end up disabled.
        if (is_ht_on) {
            _switch_hearing_tuning_l.setChecked(AutoConnectSPP.getDevObjSPP().IS_HA_HEARINGTUNINGMODE_L_ON);
            _switch_hearing_tuning_r.setChecked(AutoConnectSPP.getDevObjSPP().IS_HA_HEARINGTUNINGMODE_R_ON);
            _switch_mp_test_mode_on.setEnabled(false);
        } else {
            _switch_hearing_tuning_l.setChecked(false);
            _switch_hearing_tuning_r.setChecked(false);
        }
        if (is_mt_on) {
            _switch_mp_test_mode_on.setChecked(AutoConnectSPP.getDevObjSPP().IS_HA_MPTESTMODE_L_ON);
            _switch_hearing_tuning_l.setEnabled(false);
            _switch_hearing_tuning_r.setEnabled(false);
        } else {
            _switch_mp_test_mode_on.setChecked(false);

        }

        // Lowered before the enable step, which changes no checked state.
        _is_showing_option = false;

        // Switches are only re-enabled when both modes are off; a lock set above stays until then.
        if (!is_ht_on && !is_mt_on) {
            _switch_mp_test_mode_on.setEnabled(true);
            _switch_hearing_tuning_l.setEnabled(true);
            _switch_hearing_tuning_r.setEnabled(true);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        Log.i(TAG, "onCheckedChanged");
        try {
            // Both side switches share one handler, which rebuilds the whole bit mask from both
            // switches.
            if (compoundButton.getId() == R.id.switch_hearing_tuning_l
                    || compoundButton.getId() == R.id.switch_hearing_tuning_r
            ) {
                // 設定 Hearing Tuning Mode
                send_command_ht();
            } else if (compoundButton.getId() == R.id.switch_mp_test_mode_on) {
                // 設定 MP Test Mode
                send_command_mt();
            }
        } catch (Exception ee) {
            Log.e(TAG, ee.getMessage(), ee);
            UIUtils.showDialog(getActivity(), R.string.warning, ee.getMessage());
        }
    }

    @Override
    public void onClick(View v) {
        try {
            if (v.getId() == R.id.button_restore_all) {
                Log.i(TAG, "onClick=button_restore_all");
                // The success dialog appears only when the send returns without throwing.
                send_command_restore(true);
                UIUtils.showDialog(getActivity(), R.string.info, "Restore all settings successfully");
            } else if (v.getId() == R.id.button_restore_other) {
                Log.i(TAG, "onClick=button_restore_other");
                send_command_restore(false);
                UIUtils.showDialog(getActivity(), R.string.info, "Restore other settings successfully");
            }
        } catch (Exception ee) {
            Log.e(TAG, ee.getMessage(), ee);
            UIUtils.showDialog(getActivity(), R.string.warning, ee.getMessage());
        }
    }

    void send_command_restore(boolean is_restore_all) throws Exception {
        // 0 asks to restore all settings and 1 the other settings.
        byte value = (byte) (is_restore_all ? 0 : 1);
        AutoConnectSPP.getDevObjSPP().send_HA_HA_command("Set_HA_RESTORE_SETTING", true, HA_Commands.Set_HA_RESTORE_SETTING, value);
    }

    void send_command_ht() throws Exception {
        if (_is_showing_option) {
            return;
        }
        // Example, not stereo: left on and right off gives 0x01, both on gives 0x03; in stereo the
        // left switch alone gives 0x03 or 0x00.
        byte value = 0x00;
        if (_is_stereo) {
            if (_switch_hearing_tuning_l.isChecked()) {
                value = 0x3;
            }
        } else {
            if (_switch_hearing_tuning_l.isChecked()) {
                value |= 0x01;
            }
            if (_switch_hearing_tuning_r.isChecked()) {
                value |= 0x02;
            }
        }
        AutoConnectSPP.getDevObjSPP().send_HA_HA_command("Set_HA_HEARINGTUNINGMODE_SWITCH", true, HA_Commands.SetGet_HA_HEARINGTUNINGMODE_SWITCH, value);

        // Flags change only after the Set was sent; if the send throws, they keep their old values
        // and onCheckedChanged shows the error.
        if (_is_stereo) {
            AutoConnectSPP.getDevObjSPP().IS_HA_HEARINGTUNINGMODE_L_ON =
                    _switch_hearing_tuning_l.isChecked();
            // In stereo the right flag mirrors the left, as the single switch controls both sides.
            AutoConnectSPP.getDevObjSPP().IS_HA_HEARINGTUNINGMODE_R_ON =
                    AutoConnectSPP.getDevObjSPP().IS_HA_HEARINGTUNINGMODE_L_ON;
        } else {
            AutoConnectSPP.getDevObjSPP().IS_HA_HEARINGTUNINGMODE_L_ON =
                    _switch_hearing_tuning_l.isChecked();
            AutoConnectSPP.getDevObjSPP().IS_HA_HEARINGTUNINGMODE_R_ON =
                    _switch_hearing_tuning_r.isChecked();
        }

        // Re-applies the locks; for example, turning tuning on disables the MP test switch and
        // both restore buttons.
        enableSwitch();
    }

    void send_command_mt() throws Exception {
        if (_is_showing_option) {
            return;
        }
        int value = 0;
        if (_switch_mp_test_mode_on.isChecked()) {
            value = 0x3;
        }

        AutoConnectSPP.getDevObjSPP().send_HA_HA_command("Set_HA_MPTESTMODE_SWITCH", true, HA_Commands.SetGet_HA_MPTESTMODE_SWITCH, (byte) value);

        // As with tuning, the flag follows the switch only after the send succeeded.
        AutoConnectSPP.getDevObjSPP().IS_HA_MPTESTMODE_L_ON = _switch_mp_test_mode_on.isChecked();

        enableSwitch();
    }

    @Override
    public void disConnected() {
        try {
            Log.i(TAG, "Page10_HearingTuning_MPTest_Restore");
            // A failed navigation is only logged.
            NavHostFragment.findNavController(this)
                    .navigate(R.id.action_page10_HearingTuning_MPTest_Restore_to_FirstFragment);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onNotify(final byte[] data) {
        try {
            // Packets shorter than 4 bytes are ignored.
            if (data == null || data.length < 4) {
                return;
            }
            // The return value is not used; enableSwitch below reads the device object's flags
            // afresh.
            _dev.isHearTuningMPTestON(data);

            // The hex text is built here so the posted task only needs the final string.
            final String msg = "onNotify=" + Utils.toHexString(data, -1);

            // UI work is posted to the UI thread; each notify shows its bytes as a short toast and
            // refreshes the switch locks.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try{
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                        enableSwitch();
                    } catch (Exception ee) {
                        Log.e(TAG, ee.getMessage(), ee);
                    }
                }
            });
        } catch (Exception ee) {
            Log.e(TAG, ee.getMessage(), ee);
            UIUtils.showDialog(getActivity(), R.string.warning, ee.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_page10_hearing_tuning_m_p_test_restore, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "-------------------------Page10_HearingTuning_MPTest_Restore.onResume()-------------------------");
        // Checked on every resume, so coming back to this page after the link dropped leaves it at
        // once.
        if (!AutoConnectSPP.isConnected()) {
            disConnected();
        }
    }
}
