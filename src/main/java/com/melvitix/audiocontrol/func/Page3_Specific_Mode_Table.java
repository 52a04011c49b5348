/*
 * Shows and edits one settings byte per device mode: two MFA switches, two low-cut switches, a
 * noise-reduction switch and a 3-bit noise-reduction level. When the view is created, the device
 * is asked for its mode count and current mode, which fill the mode spinner. A background thread
 * then reads the selected mode's byte, splits it into fields and posts them to the checkboxes and
 * level spinner. Any user change rebuilds the whole byte from the controls and sends it only when
 * it differs from the last known value. Changing the mode spinner sends the new mode index and
 * reloads. The _is_showing_option flag makes every listener return early while the code itself is
 * setting the controls.
 */
package com.melvitix.audiocontrol.func;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.melvitix.audiocontrol.AutoConnectSPP;
import com.melvitix.audiocontrol.DevObjSPP;
import com.melvitix.audiocontrol.INotifyListener;
import com.melvitix.audiocontrol.R;
import com.melvitix.audiocontrol.UIUtils;
import com.melvitix.audiocontrol.Utils;

/**
 * Acts as the listener for both spinners, all five checkboxes and device notifications, and tells
 * each source apart by its view id or command byte.
 */
public class Page3_Specific_Mode_Table extends Fragment implements AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, INotifyListener {
    static String TAG = "AW_HA";
    Spinner _spinner_mode_index;
    CheckBox _checkBox_MFA_switch_L;
    CheckBox _checkBox_MFA_switch_R;
    CheckBox _checkBox_LowCut_switch_L;
    CheckBox _checkBox_LowCut_switch_R;
    CheckBox _checkBox_NR_switch;
    Spinner _spinner_NR_Level;
    DevObjSPP _dev;
    int _level_count = 0;
    /**
     * _mode_count sizes the mode spinner. _level_count is only filled in and logged.
     */
    int _mode_count = 0;
    /**
     * Zero-based mode index, which is also the mode spinner's position.
     */
    int _mode_index = 0;
    /**
     * Last settings byte read from or written to the device for the current mode. send_command
     * compares against it so unchanged settings are not sent again.
     */
    byte _B0 = 0;
    boolean _MFA_switch_L;
    boolean _MFA_switch_R;
    boolean _LowCut_switch_L;
    boolean _LowCut_switch_R;
    boolean _NR_switch;
    byte _NR_Level;
    /**
     * Starts true so that spinner callbacks fired during setup are ignored until the first read
     * ends.
     */
    boolean _is_showing_option = true;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i(TAG, "-------------------------Page3_Specific_Mode_Table.onViewCreated()-------------------------");
        try {
            _spinner_mode_index = view.findViewById(R.id.spinner_mode_index);
            _checkBox_MFA_switch_L = view.findViewById(R.id.checkBox_MFA_switch_L);
            _checkBox_MFA_switch_R = view.findViewById(R.id.checkBox_MFA_switch_R);
            _checkBox_LowCut_switch_L = view.findViewById(R.id.checkBox_LowCut_switch_L);
            _checkBox_LowCut_switch_R = view.findViewById(R.id.checkBox_LowCut_switch_R);
            _checkBox_NR_switch = view.findViewById(R.id.checkBox_NR_switch);
            _spinner_NR_Level = view.findViewById(R.id.spinner_NR_Level);
            // Raised before the listeners are attached, so the initial selection callbacks are
            // ignored.
            _is_showing_option = true;
            _spinner_mode_index.setOnItemSelectedListener(this);
            _checkBox_MFA_switch_L.setOnCheckedChangeListener(this);
            _checkBox_MFA_switch_R.setOnCheckedChangeListener(this);
            _checkBox_LowCut_switch_L.setOnCheckedChangeListener(this);
            _checkBox_LowCut_switch_R.setOnCheckedChangeListener(this);
            _checkBox_NR_switch.setOnCheckedChangeListener(this);
            _spinner_NR_Level.setOnItemSelectedListener(this);
            // Registering for notifications here routes device events such as mode changes and
            // disconnection to onNotify and disConnected.
            _dev = AutoConnectSPP.getDevObjSPP();
            _dev.setINotifyListener(this);
            Activity act = getActivity();
            if (act != null) {
                act.setTitle(R.string.page3_specific_mode_table);
                UIUtils.setDisplayHomeAsUpEnabled(act, true);
            }
            // The level spinner gets eight items for levels 0 to 7, the range the 3-bit field can
            // hold.
            UIUtils.initSpinnerItem(act, _spinner_NR_Level, 8, true);
            // Runs on the calling thread and must finish before init_option, because
            // init_option_ing reads the mode from the spinner it fills.
            init_model_index();
            init_option();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            UIUtils.showDialog(getActivity(), R.string.warning, e.getMessage());
        }
    }

    @Override
    public void disConnected() {
        try {
            Log.i(TAG, "Page3_Specific_Mode_Table_disConnected");
            NavHostFragment.findNavController(Page3_Specific_Mode_Table.this)
                    .navigate(R.id.action_page3_Specific_Mode_Table_to_FirstFragment);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onNotify(final byte[] data) {
        Log.i(TAG, "Page2_Mode_onNotify=" + Utils.toHexString(data, -1));
        try {
            if (_dev.isHearTuningMPTestON(data)) {
                disConnected();
                return;
            }
            // Frames shorter than four bytes are dropped before data[1] or data[3] is read.
            if (data == null || data.length < 4) {
                return;
            }
            // Mode_Up and Mode_Down report a mode change made on the device. data[3] is its 0-based index
            // and is used directly as the spinner position.
            if (data[1] == HA_Commands.Mode_Up || data[1] == HA_Commands.Mode_Down) {
                _mode_index = data[3];
                Log.i(TAG, "onNotify_mode_index=" + _mode_index);
                final String msg = (data[1] == HA_Commands.Mode_Up ? "Mode Up" : "Mode Down") + " " + Utils.toHexString(data, -1);
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // If the position changes while the flag is clear, onItemSelected can
                            // run and reload the table for the new mode.
                            _spinner_mode_index.setSelection(_mode_index);
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }
                });
            } else {
                // Any other frame is only shown as a hex toast and changes no state.
                final String msg = "onNotify=" + Utils.toHexString(data, -1);
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Two commands are sent in order. Byte 4 of the first reply is the level count and byte 5 the
     * mode count. Byte 4 of the second reply is the current mode index. Any failure re-enables the
     * controls and shows the error.
     */
    void init_model_index() {
        try {
            byte[] data = _dev.send_HA_HA_command("Get_Level_Mode_Count",false, HA_Commands.Get_Level_Mode_Count);
            Log.i(TAG, "Get_Level_Mode_Count=" + Utils.toHexString(data, -1));
            _level_count = data[4];
            _mode_count = data[5];
            data = _dev.send_HA_HA_command("Get_Mode_Index",false, HA_Commands.SetGet_Mode_Index);
            Log.i(TAG, "Get_Mode_Index=" + Utils.toHexString(data, -1));
            _mode_index = data[4];
            Log.i(TAG, "_level_count=" + _level_count);
            Log.i(TAG, "_mode_count=" + _mode_count);
            Log.i(TAG, "_mode_index=" + _mode_index);
            // The spinner gets _mode_count items before the saved index is selected, so the index
            // must be below the mode count.
            UIUtils.initSpinnerItem(getActivity(), _spinner_mode_index, _mode_count, true);
            _spinner_mode_index.setSelection(_mode_index);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            enableBtn(true);
            UIUtils.showDialog(getActivity(), R.string.warning, e.getMessage());
        }
    }

    /**
     * The controls are disabled before the read starts, so the user cannot edit while values are
     * loading. init_option_ing re-enables them when it finishes.
     */
    void init_option() {
        try {
            enableBtn(false);
            new Thread(new Runnable() {
                public void run() {
                    try {
                        init_option_ing();
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            enableBtn(true);
            UIUtils.showDialog(getActivity(), R.string.warning, e.getMessage());
        }
    }

    /**
     * Runs on the background thread started by init_option. Every UI update is posted back to the
     * main thread.
     */
    void init_option_ing() {
        try {
            // Item text is parsed and reduced by one, so an item shown as 3 asks for mode 2. With
            // nothing selected, mode 0 is used.
            byte mode = _spinner_mode_index.getSelectedItem() != null ? (byte) (Integer.parseInt(_spinner_mode_index.getSelectedItem().toString()) -1): 0;
            byte[] b = _dev.send_HA_HA_command("Get_Specific_Mode_Table",false, HA_Commands.SetGet_Specific_Mode_Table, mode);
            Log.i(TAG, "Get_Specific_Mode_Table=" + Utils.toHexString(b, -1));
            // Byte 4 carries the settings, so a shorter reply is turned into an error that the
            // catch shows as a dialog.
            if (b.length < 5) {
                throw new Exception("Response Data Error");
            }
            // bits 0-4: switches, bits 5-7: NR level
            byte val = b[4];
            // Example: 0x79 sets MFA L (bit 0), LowCut R (bit 3) and NR (bit 4), and gives level
            // (0x79 >> 5) & 7 = 3. Masking before the comparison keeps each test non-negative even
            // when the byte is negative.
            _MFA_switch_L = (val & 1) > 0;
            _MFA_switch_R = (val & 2) > 0;
            _LowCut_switch_L = (val & 4) > 0;
            _LowCut_switch_R = (val & 8) > 0;
            _NR_switch = (val & 0x10) > 0;
            // The & 7 drops the sign bits that >> copies in from a negative byte. For example,
            // 0xE0 is -32 as a byte, and -32 >> 5 is -1, which & 7 turns into level 7.
            _NR_Level = (byte) ((val >> 5) & 7);
            // The raw byte is kept as the baseline, so rebuilding the same settings in
            // send_command sends nothing.
            _B0 = val;
            Log.i(TAG, "_MFA_switch_L=" + _MFA_switch_L);
            Log.i(TAG, "_MFA_switch_R=" + _MFA_switch_R);
            Log.i(TAG, "_LowCut_switch_L=" + _LowCut_switch_L);
            Log.i(TAG, "_LowCut_switch_R=" + _LowCut_switch_R);
            Log.i(TAG, "_NR_switch=" + _NR_switch);
            Log.i(TAG, "_NR_Level=" + _NR_Level);
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    show_option();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            final String msg = e.getMessage();
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    UIUtils.showDialog(getActivity(), R.string.warning, msg);
                }
            });
        } finally {
            // This runs on success and on failure, so the controls are never left disabled, and
            // after show_option, so a failed read does not leave user changes ignored.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    enableBtn(true);
                    _is_showing_option = false;
                }
            });
        }
    }

    /**
     * Copies the decoded fields into the controls with the flag raised, so the checked-change and
     * item-selected callbacks this triggers send nothing.
     */
    void show_option() {
        try {
            _is_showing_option = true;
            // Stops if the fragment is no longer attached to an activity.
            if(getActivity() == null) return;
            _checkBox_MFA_switch_L.setChecked(_MFA_switch_L);
            _checkBox_MFA_switch_R.setChecked(_MFA_switch_R);
            _checkBox_LowCut_switch_L.setChecked(_LowCut_switch_L);
            _checkBox_LowCut_switch_R.setChecked(_LowCut_switch_R);
            _checkBox_NR_switch.setChecked(_NR_switch);
            // The level 0 to 7 is used directly as the position, which matches send_command
            // reading the item text minus one.
            _spinner_NR_Level.setSelection(_NR_Level);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            enableBtn(true);
            UIUtils.showDialog(getActivity(), R.string.warning, e.getMessage());
        } finally {
            _is_showing_option = false;
        }
    }

    /**
     * Switches all seven input controls together and passes the same flag to the progress bar
     * helper.
     */
    void enableBtn(boolean enable) {
        _spinner_mode_index.setEnabled(enable);
        _checkBox_MFA_switch_L.setEnabled(enable);
        _checkBox_MFA_switch_R.setEnabled(enable);
        _checkBox_LowCut_switch_L.setEnabled(enable);
        _checkBox_LowCut_switch_R.setEnabled(enable);
        _checkBox_NR_switch.setEnabled(enable);
        _spinner_NR_Level.setEnabled(enable);
        UIUtils.showProgressBar(getActivity(), enable);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (_is_showing_option) {
            return;
        }
        try {
            if (parent.getId() == R.id.spinner_mode_index) {
                // Same text-minus-one conversion as init_option_ing: an item shown as 1 is mode
                // index 0.
                byte mode_index = _spinner_mode_index.getSelectedItem() != null ? (byte) (Integer.parseInt(_spinner_mode_index.getSelectedItem().toString())-1) : 0;
                Log.i(TAG, "mode_index:" + mode_index);
                AutoConnectSPP.getDevObjSPP().send_HA_HA_command("Set_Mode_Index", true, HA_Commands.SetGet_Mode_Index, mode_index);
                // The flag is raised before reloading, so listener callbacks fired while the new
                // mode's values are applied do not send stale settings. show_option clears it in
                // its finally block, and the end of the read clears it when the read fails.
                _is_showing_option = true;
                Log.i(TAG, "init_option............");
                init_option();
            } else {
                Log.i(TAG, "send_command............");
                send_command();
            }
        } catch (Exception e) {
            UIUtils.showDialog(getActivity(), R.string.warning, e.getMessage());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Rebuilds the whole settings byte from every control, not only the one that changed, then
     * writes it with the mode index from the spinner. Throws when the level text falls outside 0
     * to 7.
     */
    void send_command() throws Exception {
        if (_is_showing_option) {
            return;
        }
        // Bits 0 to 4 hold the five switches and bits 5 to 7 hold the level, the same layout
        // init_option_ing decodes.
        int val = 0;
        val |= _checkBox_MFA_switch_L.isChecked() ? 1 : 0;
        val |= _checkBox_MFA_switch_R.isChecked() ? 2 : 0;
        val |= _checkBox_LowCut_switch_L.isChecked() ? 4 : 0;
        val |= _checkBox_LowCut_switch_R.isChecked() ? 8 : 0;
        val |= _checkBox_NR_switch.isChecked() ? 0x10 : 0;
        Log.i(TAG, "_checkBox_NR_switch.isChecked()=" + _checkBox_NR_switch.isChecked());
        byte nr_level = (byte)(Integer.parseInt(_spinner_NR_Level.getSelectedItem().toString())-1);
        if(nr_level >= 8) throw new Exception("NR_Level must between 0~7");
        val |= ((nr_level & 7) << 5);
        // Both sides are compared as bytes: a full value of 0xFF becomes -1, just as a byte read
        // from the device would be.
        if (_B0 == (byte) val) {
            return;
        } else {
            byte mode = (byte) (Integer.parseInt(_spinner_mode_index.getSelectedItem().toString())-1);
            // The payload is four bytes: mode index, settings byte and two zero bytes.
            byte[] data = new byte[4];
            data[0] = mode;
            data[1] = (byte) val;
            data[2] = 0;
            data[3] = 0;
            AutoConnectSPP.getDevObjSPP().send_HA_HA_command("Set_Specific_Mode_Table", true, HA_Commands.SetGet_Specific_Mode_Table, data);
            // The baseline changes only after the send returns. If the send throws, the next edit
            // resends the full byte.
            _B0 = (byte) val;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (_is_showing_option) {
            return;
        }
        try {
            send_command();
        } catch (Exception e) {
            UIUtils.showDialog(getActivity(), R.string.warning, e.getMessage());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "-------------------------Page3_Specific_Mode_Table.onCreateView()-------------------------");
        return inflater.inflate(R.layout.fragment_page3_specific_mode_table, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "-------------------------Page3_Specific_Mode_Table.onCreate()-------------------------");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "-------------------------Page3_Specific_Mode_Table.onStart()-------------------------");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "-------------------------Page3_Specific_Mode_Table.onResume()-------------------------");
        if (!AutoConnectSPP.isConnected()) {
            disConnected();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "-------------------------Page3_Specific_Mode_Table.onPause()-------------------------");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "-------------------------Page3_Specific_Mode_Table.onStop()-------------------------");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.i(TAG, "-------------------------Page3_Specific_Mode_Table.onDestroyView()-------------------------");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "-------------------------Page3_Specific_Mode_Table.onDestroy()-------------------------");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i(TAG, "-------------------------Page3_Specific_Mode_Table.onAttach()-------------------------");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.i(TAG, "-------------------------Page3_Specific_Mode_Table.onDetach()-------------------------");
    }
}
