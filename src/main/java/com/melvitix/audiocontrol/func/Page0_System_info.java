/*
 * Shows read-only status of the connected hearing device and lets the user flip one HA switch.
 * onViewCreated registers the fragment as the device's notify listener. init_option then fills the
 * fields with request/reply calls for channel setting, connection status, firmware versions,
 * battery levels and the switch state, and show_ui copies those fields into the layout. Customer
 * info is requested last but only arrives later through onNotify, which updates the fields and
 * redraws on the UI thread. The _is_showing_option flag is raised while the UI is filled in, so
 * switch changes made from code do not send a Set command back to the device.
 */
package com.melvitix.audiocontrol.func;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.melvitix.audiocontrol.AutoConnectSPP;
import com.melvitix.audiocontrol.DevObjSPP;
import com.melvitix.audiocontrol.INotifyListener;
import com.melvitix.audiocontrol.R;
import com.melvitix.audiocontrol.UIUtils;
import com.melvitix.audiocontrol.Utils;

public class Page0_System_info extends Fragment implements INotifyListener,
        CompoundButton.OnCheckedChangeListener {

    static String TAG = "AW_HA";

    /**
     * Device object fetched in onViewCreated before this fragment registers as its listener, so
     * onNotify can use it.
     */
    DevObjSPP _dev;

    /**
     * True while the switch is being set from code; send_command_ha returns early while it is set,
     * so a redraw does not echo the state back as a Set command.
     */
    boolean _is_showing_option = false;
    /**
     * Whether the device reported GRS (bit 6 of the connection status byte); it selects which
     * reply bytes fill the right-side fields, whether those fields are shown, and where customer
     * info lands in onNotify.
     */
    boolean _is_grs = false;
    /**
     * Text fields start empty so show_ui can draw before or without replies; the right-side values
     * stay empty when the device is not GRS.
     */
    String _channel_setting = "";
    String _conn_status = "";
    String _fw_version_left = "";
    String _fw_version_right = "";
    String _battery_level_left = "";
    String _battery_level_right = "";
    String _customer_info_left = "";
    String _customer_info_right = "";

    Switch _switch_ha_switch_on;
    boolean _is_ha_switch_on;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i(TAG, "-------------------------Page11_System_info.onViewCreated()-------------------------");
        try {
            Activity a = getActivity();
            if (a != null) {
                a.setTitle(R.string.page0_system_info);
                UIUtils.setDisplayHomeAsUpEnabled(a, true);
            }

            _dev = AutoConnectSPP.getDevObjSPP();
            // Must come before init_option, whose customer-info request is answered only through
            // onNotify.
            _dev.setINotifyListener(this);

            // UI
            _switch_ha_switch_on = view.findViewById(R.id.switch_ha_switch_on2);
            // The listener is attached before show_ui sets the checked state; show_ui raises
            // _is_showing_option around that so the callback sends nothing.
            _switch_ha_switch_on.setOnCheckedChangeListener(this);
            // Order matters: init_option fills the fields that show_ui then displays.
            init_option();
            show_ui();
        } catch (Exception ee) {
            Log.e(TAG, ee.getMessage(), ee);
            UIUtils.showDialog(getActivity(), R.string.warning, ee.getMessage());
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        Log.i(TAG, "onCheckedChanged");
        try {
            // setChecked from code also reaches this callback; send_command_ha filters those calls
            // through _is_showing_option.
            if (compoundButton.getId() == R.id.switch_ha_switch_on2) {
                // 設定 HA Switch
                send_command_ha();
            }
        } catch (Exception ee) {
            Log.e(TAG, ee.getMessage(), ee);
            UIUtils.showDialog(getActivity(), R.string.warning, ee.getMessage());
        }
    }

    void send_command_ha() throws Exception {
        if (_is_showing_option) {
            return;
        }
        // 1 means on and 0 means off. The Get reply and the notify use the same id.
        byte value = (byte) (_switch_ha_switch_on.isChecked() ? 1 : 0);
        AutoConnectSPP.getDevObjSPP().send_HA_HA_command("Set_HA_SWITCH", true, HA_Commands.SetGet_HA_SWITCH, value);
    }

    void init_option() {
        try {
            DevObjSPP dev = AutoConnectSPP.getDevObjSPP();
            // Each send_HA_Device_command call returns the reply packet, whose payload the code
            // reads from index 3 on.
            byte[] v = dev.send_HA_Device_command("GET_DEVICE_CHANNEL_SETTINGS", HA_Commands.GET_DEVICE_CHANNEL_SETTINGS);
            // v[3] == 1 means GRS and v[4] then picks the side, so v[3]=1, v[4]=0 gives
            // "GRS_Left"; any other v[3] gives "Stereo".
            if (v[3] == 1) {
                _channel_setting = "GRS_";
            } else {
                _channel_setting = "Stereo";
            }
            if (v[3] == 1) {
                _channel_setting += (v[4] == 1 ? "Right" : "Left");
            }
            Log.i(TAG, "channel_setting=" + _channel_setting);

            v = dev.send_HA_Device_command("GET_DEVICE_CONN_STATUS", HA_Commands.GET_DEVICE_CONN_STATUS);
            // bit6=GRS, bit0=Left(0)/Right(1)
            int grs = (v[3] >> 6) & 0x1;
            // Example: status byte 0x41 gives grs=1 and spp=1, so conn_status becomes "GRS_Right";
            // 0x00 gives "Standalone_Left".
            int spp = (v[3]) & 0x1;
            if (grs > 0) {
                _is_grs = true;
            } else {
                _is_grs = false;
            }
            _conn_status = _is_grs ? "GRS_" : "Standalone_";
            _conn_status += (spp == 0) ? "Left" : "Right";
            Log.i(TAG, "conn_status=" + _conn_status);

            v = dev.send_HA_Device_command("GET_DEVICE_FW_VERSION", HA_Commands.GET_DEVICE_FW_VERSION);
            // The reply holds two 3-byte versions, at indexes 3–5 and 6–8.
            byte[] version = new byte[3];
            System.arraycopy(v, 3, version, 0, version.length);
            _fw_version_left = Utils.toVersionText(version);
            Log.i(TAG, "fw_version_left=" + _fw_version_left);
            // In GRS the second version goes to the right field; a standalone right device (spp !=
            // 0) instead overwrites the left field with it, because only the left fields are shown
            // when not GRS.
            if (_is_grs) {
                System.arraycopy(v, 6, version, 0, version.length);
                _fw_version_right = Utils.toVersionText(version);
                Log.i(TAG, "fw_version_left=" + _fw_version_right);
            } else if (spp != 0) {
                System.arraycopy(v, 6, version, 0, version.length);
                _fw_version_left = Utils.toVersionText(version);
            }

            v = dev.send_HA_Device_command("GET_DEVICE_BATTERY_LEVEL", HA_Commands.GET_DEVICE_BATTERY_LEVEL);
            // Battery levels use the same layout, one byte per side at v[3] and v[4], printed as
            // signed decimal byte values.
            _battery_level_left = String.valueOf(v[3]);
            if (_is_grs) {
                _battery_level_right = String.valueOf(v[4]);
            } else if (spp != 0) {
                _battery_level_left = String.valueOf(v[4]);
            }
            Log.i(TAG, "battery_level_left=" + _battery_level_left);
            Log.i(TAG, "battery_level_right=" + _battery_level_right);

            // Get_HA_SWITCH
            v = _dev.send_HA_HA_command("Get_HA_SWITCH", false, HA_Commands.SetGet_HA_SWITCH);
            Log.i(TAG, "Get_HA_SWITCH=" + Utils.toHexString(v, -1));
            // Any positive state byte at index 4 counts as on; show_ui applies it to the switch
            // later.
            _is_ha_switch_on = v[4] > 0;

            // GET_HA_CUSTOMER_INFO, the answer arrives in onNotify
            dev.send_HA_HA_command("GET_HA_CUSTOMER_INFO", false, HA_Commands.GET_HA_CUSTOMER_INFO);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            UIUtils.showDialog(getActivity(), R.string.warning, e.getMessage());
        } finally {
            _is_showing_option = false;
        }
    }

    void show_ui() {
        try {
            // Raised before any setChecked below so onCheckedChanged does not send the state back;
            // the finally block lowers it even after an error.
            _is_showing_option = true;
            View v = getView();
            // Nothing to draw before the view exists or after it is destroyed. The fields below
            // are filled and set to input type 0 (TYPE_NULL), which keeps the keyboard from
            // opening for these display-only values.
            if (v==null) return;
            ((EditText)v.findViewById(R.id.editText_channel_setting)).setText(_channel_setting);
            ((EditText)v.findViewById(R.id.editText_conn_status)).setText(_conn_status);
            ((EditText)v.findViewById(R.id.editText_fw_version_left)).setText(_fw_version_left);
            ((EditText)v.findViewById(R.id.editText_fw_version_right)).setText(_fw_version_right);
            ((EditText)v.findViewById(R.id.editText_battery_level_left)).setText(_battery_level_left);
            ((EditText)v.findViewById(R.id.editText_battery_level_right)).setText(_battery_level_right);
            ((EditText)v.findViewById(R.id.editText_customer_info_left)).setText(_customer_info_left);
            ((EditText)v.findViewById(R.id.editText_customer_info_right)).setText(_customer_info_right);
            ((EditText)v.findViewById(R.id.editText_channel_setting)).setInputType(0);
            ((EditText)v.findViewById(R.id.editText_conn_status)).setInputType(0);
            ((EditText)v.findViewById(R.id.editText_fw_version_left)).setInputType(0);
            ((EditText)v.findViewById(R.id.editText_fw_version_right)).setInputType(0);
            ((EditText)v.findViewById(R.id.editText_battery_level_left)).setInputType(0);
            ((EditText)v.findViewById(R.id.editText_battery_level_right)).setInputType(0);
            ((EditText)v.findViewById(R.id.editText_customer_info_left)).setInputType(0);
            ((EditText)v.findViewById(R.id.editText_customer_info_right)).setInputType(0);

            // right-side fields only for GRS
            int visibility = _is_grs ? View.VISIBLE : View.GONE;

            // When not GRS, these six labels and the three right-side fields below are removed
            // from the layout (GONE), not just hidden.
            v.findViewById(R.id.textView_l1).setVisibility(visibility);
            v.findViewById(R.id.textView_l2).setVisibility(visibility);
            v.findViewById(R.id.textView_l3).setVisibility(visibility);
            v.findViewById(R.id.textView_r1).setVisibility(visibility);
            v.findViewById(R.id.textView_r2).setVisibility(visibility);
            v.findViewById(R.id.textView_r3).setVisibility(visibility);

            v.findViewById(R.id.editText_fw_version_right).setVisibility(visibility);
            v.findViewById(R.id.editText_battery_level_right).setVisibility(visibility);
            v.findViewById(R.id.editText_customer_info_right).setVisibility(visibility);

            // Runs while the guard is up, so the resulting onCheckedChanged does not send a Set
            // command.
            _switch_ha_switch_on.setChecked(_is_ha_switch_on);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            _is_showing_option = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_page0_system_info, container, false);
    }

    @Override
    public void disConnected() {
        try {
            Log.i(TAG, "Page11_System_info_disConnected");
            // Leaves this page for the first screen; a failed navigation is only logged.
            NavHostFragment.findNavController(this)
                    .navigate(R.id.action_page11_System_info_to_FirstFragment);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onNotify(final byte[] data) {
        // If isHearTuningMPTestON returns true for this packet, the page is left through
        // disConnected and the packet is not processed further.
        if (_dev.isHearTuningMPTestON(data)){
            disConnected();
            return;
        }
        try {
            // data[1] holds the command id of the packet.
            if (data[1] == HA_Commands.GET_HA_CUSTOMER_INFO) {
                byte[] t = new byte[32];
                // Customer info is 32 bytes from index 4, decoded with the platform default
                // charset and trimmed; a packet shorter than 36 bytes throws here and is only
                // logged.
                System.arraycopy(data, 4, t, 0, 32);
                String customer_info = new String(t).trim();
                // data[3] == 1 marks the right side, but only in GRS; otherwise the text goes to
                // the left field.
                if (_is_grs && data[3] == 0x01) {
                    _customer_info_right = customer_info;
                    Log.i(TAG, "customer_info_right=" + customer_info);
                } else {
                    _customer_info_left = customer_info;
                    Log.i(TAG, "customer_info=" + customer_info);
                }
            } else if (data[1] == HA_Commands.SetGet_HA_SWITCH) {
                // The notify packet carries the switch state at index 3; any positive value counts
                // as on.
                _is_ha_switch_on = data[3] > 0;
            }

            // Fields are written on the calling thread, then the redraw is posted to the UI
            // thread; show_ui raises the guard itself, so setting the switch there sends nothing.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try{
                        _is_showing_option = true;
                        show_ui();
                        enableSwitch();
                    } catch (Exception ee) {
                        Log.e(TAG, ee.getMessage(), ee);
                    } finally {
                        _is_showing_option = false;
                    }
                }
            });
        } catch (Exception ee) {
            Log.e(TAG, ee.getMessage(), ee);
        }
    }

    void enableSwitch() throws Exception {
    }
}
