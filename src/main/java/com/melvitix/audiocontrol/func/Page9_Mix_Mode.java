/*
 * Shows and edits the mix-mode settings of three audio groups (A2DP, SCO, VP) on the device
 * returned by AutoConnectSPP. When the view is created, it wires listeners on each included
 * sub-layout, then queries the device once and loads each group's switches, seek bars and dB
 * fields from the reply. After that, any user change in any group re-reads all three groups from
 * the widgets and sends them together in one set command, three bytes per group. The
 * _is_showing_option flag stops the widget updates made during loading from being echoed back to
 * the device. Device notifications and lost connections navigate back to the first fragment.
 */
package com.melvitix.audiocontrol.func;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.melvitix.audiocontrol.AutoConnectSPP;
import com.melvitix.audiocontrol.DevObjSPP;
import com.melvitix.audiocontrol.INotifyListener;
import com.melvitix.audiocontrol.InputFilterMinMax;
import com.melvitix.audiocontrol.R;
import com.melvitix.audiocontrol.UIUtils;
import com.melvitix.audiocontrol.Utils;

import java.util.ArrayList;

/**
 * One instance is the listener for every switch, button, seek bar and edit field in all three
 * groups; handlers tell widgets apart by view id and reach sibling widgets through the view's
 * parent.
 */
public class Page9_Mix_Mode extends Fragment implements INotifyListener, TextView.OnEditorActionListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    static String TAG = "AW_HA";
    /**
     * Each group is an include of the same layout, so child ids repeat across groups and every
     * lookup must go through the group view, never the fragment root.
     */
    View _subLayout_a2dp, _subLayout_sco, _subLayout_vp;
    /**
     * Offset between seek bar progress and gain in dB: gain = progress - 128, so progress 0 is
     * -128, 128 is 0 and 131 is +3.
     */
    int _gain_MAX = 128;
    /**
     * While true, send_command returns at once. This matters because setChecked and setProgress
     * fire the change listeners, which would otherwise send a command for every widget touched
     * while loading or stepping.
     */
    boolean _is_showing_option = false;
    /**
     * The A2DP delete-high-frequency bits have no widgets here; they keep whatever the last read
     * decoded and are written back unchanged by getVal.
     */
    boolean _delete_high_frequency_switch_l = false;
    boolean _delete_high_frequency_switch_r = false;
    DevObjSPP _dev;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_page9__mix__mode, container, false);
    }

    /**
     * init_ui must run before init_option, because init_option reads the sub-layout fields that
     * init_ui assigns; any exception from either step is shown in a warning dialog.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i(TAG, "-------------------------Page9_Mix_Mode.onViewCreated()-------------------------");

        try {
            Activity activity = getActivity();
            if (activity != null) {
                activity.setTitle(R.string.page9_mix_mode);
                UIUtils.setDisplayHomeAsUpEnabled(activity, true);
            }

            _dev = AutoConnectSPP.getDevObjSPP();
            // Registering here routes device notifications to onNotify for as long as this
            // fragment is the listener.
            _dev.setINotifyListener(this);

            init_ui(view);
            init_option();

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            UIUtils.showDialog(getActivity(), R.string.warning, ex.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "-------------------------Page9_Mix_Mode_.onResume()-------------------------");
        // Leaves the page if the link dropped while the fragment was not in the foreground.
        if (AutoConnectSPP.isConnected() == false) {
            disConnected();
        }
    }

    /**
     * Reads the full setting from the device and fills the three groups, with the guard set so the
     * resulting listener calls send nothing.
     */
    void init_option() {
        try {
            _is_showing_option = true;
            Log.i(TAG, "init_option_is_showing_option=" + _is_showing_option);
            byte[] response = _dev.send_HA_HA_command("Get_HA_MIXMODE_TOTALSETTING", false, HA_Commands.SetGet_HA_MIXMODE_TOTALSETTING);
            Log.i(TAG, "Get_HA_MIXMODE_TOTALSETTING=" + Utils.toHexString(response, -1));
            Log.i(TAG, "Get_HA_MIXMODE_TOTALSETTING=" + response.length);
            // Byte 3 is the result code, where 0 is success; bytes 4 to 12 are three triples of
            // flag, gain_l and gain_r in A2DP, SCO, VP order, the same order send_command writes.
            if (response[3] == 0) {
                init_option_sub(_subLayout_a2dp, response[4], response[5], response[6]);
                init_option_sub(_subLayout_sco, response[7], response[8], response[9]);
                init_option_sub(_subLayout_vp, response[10], response[11], response[12]);
            } else
                throw new Exception("Result Code Fail=0x" + String.format("%02x", response[3]));

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            UIUtils.showDialog(getActivity(), R.string.warning, ex.getMessage());
        } finally {
            // Cleared in finally so a failed read still leaves later user changes able to send.
            _is_showing_option = false;
            Log.i(TAG, "init_option_is_showing_option=" + _is_showing_option);
        }
    }

    /**
     * Decodes one group's flag byte and signed gains into its widgets, the inverse of getVal.
     */
    void init_option_sub(View groupLayout,
                         byte flag, byte gain_l, byte gain_r) {
        String display = ((TextView) groupLayout.findViewById(R.id.textView_mix_mode)).getText().toString();
        // The group is identified by its include id, which decides which bit layout applies.
        boolean is_a2dp = (groupLayout.getId() == R.id.include_a2dp);

        // Default layout: for example, flag 0x05 gives mix mode on, WDRC left off and WDRC right
        // on.
        boolean MIX_MODE_SWITCH = ((flag & 0x01) > 0);
        boolean WDRC_SWITCH_L = ((flag & 0x02) > 0);
        boolean WDRC_SWITCH_R = ((flag & 0x04) > 0);
        boolean MFA_SWITCH_L = ((flag & 0x08) > 0);
        boolean MFA_SWITCH_R = ((flag & 0x10) > 0);

        // A2DP carries two extra delete-high-frequency bits, shifting the rest up
        if (is_a2dp) {
            // With this layout, flag 0x09 gives mix mode on and WDRC left on (0x08), with both
            // delete-high-frequency bits off.
            MIX_MODE_SWITCH = ((flag & 0x01) > 0);
            _delete_high_frequency_switch_l = ((flag & 0x02) > 0);
            _delete_high_frequency_switch_r = ((flag & 0x04) > 0);
            WDRC_SWITCH_L = ((flag & 0x08) > 0);
            WDRC_SWITCH_R = ((flag & 0x10) > 0);
            MFA_SWITCH_L = ((flag & 0x20) > 0);
            MFA_SWITCH_R = ((flag & 0x40) > 0);
        }

        Log.i(TAG, display + "_mix_mode_switch=" + MIX_MODE_SWITCH);
        if (is_a2dp) {
            Log.i(TAG, display + "_delete_high_frequency_switch_l=" + _delete_high_frequency_switch_l);
            Log.i(TAG, display + "_delete_high_frequency_switch_r=" + _delete_high_frequency_switch_r);
        }
        Log.i(TAG, display + "_WDRC_switch_l=" + WDRC_SWITCH_L);
        Log.i(TAG, display + "_WDRC_switch_r=" + WDRC_SWITCH_R);
        Log.i(TAG, display + "_MFA_switch_l=" + MFA_SWITCH_L);
        Log.i(TAG, display + "_MFA_switch_r=" + MFA_SWITCH_R);
        Log.i(TAG, display + "_gain_l=" + gain_l);
        Log.i(TAG, display + "_gain_r=" + gain_r);

        Switch switch_mix_mode_swith = groupLayout.findViewById(R.id.switch_mix_mode_swith);
        Switch switch_WDRC_switch_l = groupLayout.findViewById(R.id.switch_drc_switch_l);
        Switch switch_WDRC_switch_r = groupLayout.findViewById(R.id.switch_drc_switch_r);
        Switch switch_MFA_switch_l = groupLayout.findViewById(R.id.switch_mfa_switch_l);
        Switch switch_MFA_switch_r = groupLayout.findViewById(R.id.switch_mfa_switch_r);
        SeekBar seekBar_left = groupLayout.findViewById(R.id.seekBar_left);
        SeekBar seekBar_right = groupLayout.findViewById(R.id.seekBar_right);
        EditText editTextNumber_left_db = groupLayout.findViewById(R.id.editTextNumber_left_db);
        EditText editTextNumber_right_db = groupLayout.findViewById(R.id.editTextNumber_right_db);

        switch_mix_mode_swith.setChecked(MIX_MODE_SWITCH);
        switch_WDRC_switch_l.setChecked(WDRC_SWITCH_L);
        switch_WDRC_switch_r.setChecked(WDRC_SWITCH_R);
        switch_MFA_switch_l.setChecked(MFA_SWITCH_L);
        switch_MFA_switch_r.setChecked(MFA_SWITCH_R);
        // The signed gain maps onto progress 0 to 255; for example, gain -3 becomes progress 125.
        seekBar_left.setProgress(_gain_MAX + gain_l);
        seekBar_right.setProgress(_gain_MAX + gain_r);
        editTextNumber_left_db.setText(String.valueOf(gain_l));
        editTextNumber_right_db.setText(String.valueOf(gain_r));

        //Set Range
        InputFilter[] filter = {new InputFilterMinMax(-128, 127)};
        editTextNumber_left_db.setFilters(filter);
        editTextNumber_right_db.setFilters(filter);
    }

    /**
     * Also sets each group's title text, which init_option_sub and getVal reuse as the log prefix.
     */
    void init_ui(View view) {
        //取得子佈局指針
        _subLayout_a2dp = view.findViewById(R.id.include_a2dp);
        _subLayout_sco = view.findViewById(R.id.include_sco);
        _subLayout_vp = view.findViewById(R.id.include_vp);
        //設定標題
        ((TextView) _subLayout_a2dp.findViewById(R.id.textView_mix_mode)).setText(R.string.a2dp_mix_mode);
        ((TextView) _subLayout_sco.findViewById(R.id.textView_mix_mode)).setText(R.string.sco_mix_mode);
        ((TextView) _subLayout_vp.findViewById(R.id.textView_mix_mode)).setText(R.string.vp_mix_mode);

        register_listener(_subLayout_a2dp);
        register_listener(_subLayout_sco);
        register_listener(_subLayout_vp);
    }

    /**
     * Binds this fragment to every control of one group; the same handlers then serve all three
     * groups.
     */
    void register_listener(View groupLayout) {
        Switch switch_mix_mode_swith = groupLayout.findViewById(R.id.switch_mix_mode_swith);
        Switch switch_WDRC_switch_l = groupLayout.findViewById(R.id.switch_drc_switch_l);
        Switch switch_WDRC_switch_r = groupLayout.findViewById(R.id.switch_drc_switch_r);
        Switch switch_MFA_switch_l = groupLayout.findViewById(R.id.switch_mfa_switch_l);
        Switch switch_MFA_switch_r = groupLayout.findViewById(R.id.switch_mfa_switch_r);
        switch_mix_mode_swith.setOnCheckedChangeListener(this);
        switch_WDRC_switch_l.setOnCheckedChangeListener(this);
        switch_WDRC_switch_r.setOnCheckedChangeListener(this);
        switch_MFA_switch_l.setOnCheckedChangeListener(this);
        switch_MFA_switch_r.setOnCheckedChangeListener(this);

        Button button_0_db = groupLayout.findViewById(R.id.button_0_db);
        Button button_left_decrease = groupLayout.findViewById(R.id.button_left_decrease);
        Button button_left_increase = groupLayout.findViewById(R.id.button_left_increase);
        Button button_right_decrease = groupLayout.findViewById(R.id.button_right_decrease);
        Button button_right_increase = groupLayout.findViewById(R.id.button_right_increase);
        button_0_db.setOnClickListener(this);
        button_left_decrease.setOnClickListener(this);
        button_left_increase.setOnClickListener(this);
        button_right_decrease.setOnClickListener(this);
        button_right_increase.setOnClickListener(this);

        SeekBar seekBar_left = groupLayout.findViewById(R.id.seekBar_left);
        SeekBar seekBar_right = groupLayout.findViewById(R.id.seekBar_right);
        seekBar_left.setOnSeekBarChangeListener(this);
        seekBar_right.setOnSeekBarChangeListener(this);

        EditText editTextNumber_left_db = groupLayout.findViewById(R.id.editTextNumber_left_db);
        EditText editTextNumber_right_db = groupLayout.findViewById(R.id.editTextNumber_right_db);
        editTextNumber_left_db.setOnEditorActionListener(this);
        editTextNumber_right_db.setOnEditorActionListener(this);

    }

    /**
     * Handles the 0 dB and plus/minus one buttons. Sibling widgets are found via the button's
     * parent, so the buttons must share a parent with the seek bars and edit fields.
     */
    @Override
    public void onClick(View v) {
        try {
            Log.i(TAG, "onClick=" + v.getId());
            View linearLayoutGroup = ((View) v.getParent());
            SeekBar seekBar_left = linearLayoutGroup.findViewById(R.id.seekBar_left);
            SeekBar seekBar_right = linearLayoutGroup.findViewById(R.id.seekBar_right);
            EditText editTextNumber_left_db = linearLayoutGroup.findViewById(R.id.editTextNumber_left_db);
            EditText editTextNumber_right_db = linearLayoutGroup.findViewById(R.id.editTextNumber_right_db);

            // Suppresses the send that setProgress would trigger in onProgressChanged, so each
            // click sends exactly one command, at the end.
            _is_showing_option = true;

            if (v.getId() == R.id.button_0_db) {
                // Progress 128 is 0 dB for both sides.
                seekBar_left.setProgress(_gain_MAX);
                seekBar_right.setProgress(_gain_MAX);
                editTextNumber_left_db.setText("0");
                editTextNumber_right_db.setText("0");
            } else if (v.getId() == R.id.button_left_decrease) {
                // Steps progress by one and keeps it within 0 to getMax(); for example, progress
                // 128 becomes 127 and the text becomes "-1". At either bound the click changes
                // nothing but still sends.
                int value = seekBar_left.getProgress() - 1;
                if (value >= 0) {
                    seekBar_left.setProgress(value);
                    editTextNumber_left_db.setText(String.valueOf(value - _gain_MAX));
                }
            } else if (v.getId() == R.id.button_left_increase) {
                int value = seekBar_left.getProgress() + 1;
                if (value <= seekBar_left.getMax()) {
                    seekBar_left.setProgress(value);
                    editTextNumber_left_db.setText(String.valueOf(value - _gain_MAX));
                }
            } else if (v.getId() == R.id.button_right_decrease) {
                int value = seekBar_right.getProgress() - 1;
                if (value >= 0) {
                    seekBar_right.setProgress(value);
                    editTextNumber_right_db.setText(String.valueOf(value - _gain_MAX));
                }
            } else if (v.getId() == R.id.button_right_increase) {
                int value = seekBar_right.getProgress() + 1;
                if (value <= seekBar_right.getMax()) {
                    seekBar_right.setProgress(value);
                    editTextNumber_right_db.setText(String.valueOf(value - _gain_MAX));
                }
            }
            _is_showing_option = false;
            // Sends all three groups' current values once the guard is released.
            send_command();

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            UIUtils.showDialog(getActivity(), R.string.warning, ex.getMessage());
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Runs for user drags and for programmatic setProgress alike. It mirrors progress into the dB
     * field, then sends unless the guard is set, so a drag sends once per progress step.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Log.i(TAG, "onProgressChanged,progress=" + progress);
        try {
            // The seek bar's parent must also hold the matching edit field for this lookup to
            // succeed.
            View linearLayoutGroup = ((View) seekBar.getParent());
            if (seekBar.getId() == R.id.seekBar_left) {
                EditText editTextNumber_left_db = linearLayoutGroup.findViewById(R.id.editTextNumber_left_db);
                editTextNumber_left_db.setText(String.valueOf(progress - _gain_MAX));
            } else if (seekBar.getId() == R.id.seekBar_right) {
                EditText editTextNumber_right_db = linearLayoutGroup.findViewById(R.id.editTextNumber_right_db);
                editTextNumber_right_db.setText(String.valueOf(progress - _gain_MAX));
            }
            send_command();

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            UIUtils.showDialog(getActivity(), R.string.warning, ex.getMessage());
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Log.i(TAG, "onCheckedChanged");
        try {
            // A change to any switch in any group resends the settings of all three groups.
            send_command();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            UIUtils.showDialog(getActivity(), R.string.warning, ex.getMessage());
        }
    }

    /**
     * Applies a typed dB value by moving the seek bar, whose onProgressChanged then updates the
     * field and sends.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        Log.i(TAG, "onEditorAction=" + event + ",keyCode=" + actionId);
        try {
            View linearLayoutGroup = ((View) v.getParent());
            SeekBar seekBar_left = linearLayoutGroup.findViewById(R.id.seekBar_left);
            SeekBar seekBar_right = linearLayoutGroup.findViewById(R.id.seekBar_right);

            // For example, "-5" becomes progress 123. Text that is not a number throws
            // NumberFormatException, which is shown in the dialog.
            int value = Integer.parseInt(v.getText().toString()) + _gain_MAX;

            if (v.getId() == R.id.editTextNumber_left_db) {
                seekBar_left.setProgress(value);
            } else if (v.getId() == R.id.editTextNumber_right_db) {
                seekBar_right.setProgress(value);
            }

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            UIUtils.showDialog(getActivity(), R.string.warning, ex.getMessage());
        }

        // Returning false leaves the editor action to the default handling.
        return false;
    }

    /**
     * Reads one group's widgets back into three bytes: flag, left gain and right gain.
     */
    byte[] getVal(View layoutViewGroup) {
        String display = ((TextView) layoutViewGroup.findViewById(R.id.textView_mix_mode)).getText().toString();
        boolean is_a2dp = (layoutViewGroup.getId() == R.id.include_a2dp);

        byte[] result = new byte[3];

        boolean MIX_MODE_SWITCH;
        boolean WDRC_SWITCH_L;
        boolean WDRC_SWITCH_R;
        boolean MFA_SWITCH_L;
        boolean MFA_SWITCH_R;
        byte gain_l;
        byte gain_r;

        Switch switch_mix_mode_swith = layoutViewGroup.findViewById(R.id.switch_mix_mode_swith);
        Switch switch_WDRC_switch_l = layoutViewGroup.findViewById(R.id.switch_drc_switch_l);
        Switch switch_WDRC_switch_r = layoutViewGroup.findViewById(R.id.switch_drc_switch_r);
        Switch switch_MFA_switch_l = layoutViewGroup.findViewById(R.id.switch_mfa_switch_l);
        Switch switch_MFA_switch_r = layoutViewGroup.findViewById(R.id.switch_mfa_switch_r);
        SeekBar seekBar_left = layoutViewGroup.findViewById(R.id.seekBar_left);
        SeekBar seekBar_right = layoutViewGroup.findViewById(R.id.seekBar_right);

        MIX_MODE_SWITCH = switch_mix_mode_swith.isChecked();
        WDRC_SWITCH_L = switch_WDRC_switch_l.isChecked();
        WDRC_SWITCH_R = switch_WDRC_switch_r.isChecked();
        MFA_SWITCH_L = switch_MFA_switch_l.isChecked();
        MFA_SWITCH_R = switch_MFA_switch_r.isChecked();
        // The byte cast turns progress back into a signed gain; for example, progress 125 gives
        // -3.
        gain_l = (byte) (seekBar_left.getProgress() - _gain_MAX);
        gain_r = (byte) (seekBar_right.getProgress() - _gain_MAX);

        Log.i(TAG, display + "_mix_mode_switch=" + MIX_MODE_SWITCH);
        if (is_a2dp) {
            Log.i(TAG, display + "_delete_high_frequency_switch_l=" + _delete_high_frequency_switch_l);
            Log.i(TAG, display + "_delete_high_frequency_switch_r=" + _delete_high_frequency_switch_r);
        }
        Log.i(TAG, display + "_WDRC_switch_l=" + WDRC_SWITCH_L);
        Log.i(TAG, display + "_WDRC_switch_r=" + WDRC_SWITCH_R);
        Log.i(TAG, display + "_MFA_switch_l=" + MFA_SWITCH_L);
        Log.i(TAG, display + "_MFA_switch_r=" + MFA_SWITCH_R);
        Log.i(TAG, display + "_gain_l=" + gain_l);
        Log.i(TAG, display + "_gain_r=" + gain_r);

        // Bits mirror init_option_sub. With mix mode and WDRC right on, A2DP gives 0x01|0x10 =
        // 0x11, while the other groups give 0x01|0x04 = 0x05.
        byte flag = 0x00;
        if (is_a2dp) {
            if (MIX_MODE_SWITCH) flag |= 0x01;
            if (_delete_high_frequency_switch_l) flag |= 0x02;
            if (_delete_high_frequency_switch_r) flag |= 0x04;
            if (WDRC_SWITCH_L) flag |= 0x08;
            if (WDRC_SWITCH_R) flag |= 0x10;
            if (MFA_SWITCH_L) flag |= 0x20;
            if (MFA_SWITCH_R) flag |= 0x40;
        } else {
            if (MIX_MODE_SWITCH) flag |= 0x01;
            if (WDRC_SWITCH_L) flag |= 0x02;
            if (WDRC_SWITCH_R) flag |= 0x04;
            if (MFA_SWITCH_L) flag |= 0x08;
            if (MFA_SWITCH_R) flag |= 0x10;
        }
        result[0] = flag;
        result[1] = gain_l;
        result[2] = gain_r;

        return result;
    }

    /**
     * Builds the parameter by appending the three groups' bytes in A2DP, SCO, VP order, matching
     * the layout read by init_option, then sends the set command.
     */
    void send_command() throws Exception {
        // Returns without sending while widgets are being filled programmatically.
        if (_is_showing_option) return;

        ArrayList<Byte> buff = new ArrayList<>();
        Utils.append(buff, getVal(_subLayout_a2dp));
        Utils.append(buff, getVal(_subLayout_sco));
        Utils.append(buff, getVal(_subLayout_vp));

        byte[] param = Utils.toArray(buff);
        AutoConnectSPP.getDevObjSPP().send_HA_HA_command("Set_HA_MIXMODE_TOTALSETTING", true, HA_Commands.SetGet_HA_MIXMODE_TOTALSETTING, param);
    }

    /**
     * 裝置傳來的通知訊息
     **/
    @Override
    public void onNotify(byte[] data) {
        //HearTuning MP Test 開啟時離開此畫面
        if (_dev.isHearTuningMPTestON(data)) {
            // Reuses the disconnect path, so this condition navigates to the same page as a lost
            // link.
            disConnected();
        }
    }

    /**
     * 與裝置斷線,轉換畫面
     **/
    @Override
    public void disConnected() {
        try {
            Log.i(TAG, "Page9_Mix_Mode_disConnected");
            // A navigation failure is only logged here, with no dialog, unlike the other handlers.
            NavHostFragment.findNavController(Page9_Mix_Mode.this).navigate(R.id.action_page9_Mix_Mode_to_FirstFragment);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }
}
