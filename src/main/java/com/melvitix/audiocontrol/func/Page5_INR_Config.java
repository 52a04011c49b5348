/*
 * Shows and edits left and right INR settings packed into one 32-bit value. Each side has a switch
 * bit, a 4-bit insensitivity, a 3-bit gain index and a 2-bit gain, with the left side from bit 0
 * and the right side from bit 16. On view creation it fills the spinners, attaches listeners while
 * _is_showing_option is true, then reads the value on a new thread, decodes it into the fields and
 * shows it on the UI thread. Once show_option clears the flag, each check box or spinner change
 * rebuilds the whole value from the controls and writes it on the calling thread, but only when
 * some field differs from the stored values, which are then updated. A notification accepted by
 * isHearTuningMPTestON, or resuming while disconnected, returns to the first screen.
 */
package com.melvitix.audiocontrol.func;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.melvitix.audiocontrol.AutoConnectSPP;
import com.melvitix.audiocontrol.BitConverter;
import com.melvitix.audiocontrol.DevObjSPP;
import com.melvitix.audiocontrol.INotifyListener;
import com.melvitix.audiocontrol.R;
import com.melvitix.audiocontrol.UIUtils;
import com.melvitix.audiocontrol.Utils;

public class Page5_INR_Config extends Fragment implements AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, INotifyListener {
    static String TAG = "AW_HA";

    DevObjSPP _dev;

    CheckBox _checkBox_INR_switch_L;
    CheckBox _checkBox_INR_switch_R;
    Spinner  _spinner_INR_insensitivity_L;
    Spinner  _spinner_INR_insensitivity_R;
    Spinner  _spinner_INR_gain_index_L;
    Spinner  _spinner_INR_gain_index_R;
    Spinner  _spinner_INR_gain_L;
    Spinner  _spinner_INR_gain_R;

    boolean _is_showing_option = true;

    /**
     * Last values read from or written to the device; send_command compares the controls against
     * these to decide whether to write.
     */
    boolean  _INR_switch_L;
    int      _INR_insensitivity_L;
    int      _INR_gain_index_L;
    int      _INR_gain_L;
    boolean  _INR_switch_R;
    int      _INR_insensitivity_R;
    int      _INR_gain_index_R;
    int      _INR_gain_R;

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i(TAG, "-------------------------Page5_INR_Config.onViewCreated()-------------------------");
        try {
            _checkBox_INR_switch_L = view.findViewById(R.id.checkBox_INR_switch_L);
            _checkBox_INR_switch_R = view.findViewById(R.id.checkBox_INR_switch_R);
            _spinner_INR_insensitivity_L = view.findViewById(R.id.spinner_INR_insensitivity_L);
            _spinner_INR_insensitivity_R = view.findViewById(R.id.spinner_INR_insensitivity_R);
            _spinner_INR_gain_index_L = view.findViewById(R.id.spinner_INR_gain_index_L);
            _spinner_INR_gain_index_R = view.findViewById(R.id.spinner_INR_gain_index_R);
            _spinner_INR_gain_L = view.findViewById(R.id.spinner_INR_gain_L);
            _spinner_INR_gain_R = view.findViewById(R.id.spinner_INR_gain_R);
            // The gain-index row is hidden and has no listener, yet show_option still sets it and
            // send_command still packs it into bits 5 to 7 and 21 to 23, so the device value is
            // written back as read.
            view.findViewById(R.id.textView_INR_gain_index_L).setVisibility(View.GONE);
            view.findViewById(R.id.textView_INR_gain_index_R).setVisibility(View.GONE);
            _spinner_INR_gain_index_L.setVisibility(View.GONE);
            _spinner_INR_gain_index_R.setVisibility(View.GONE);

            _dev = AutoConnectSPP.getDevObjSPP();
            _dev.setINotifyListener(this);
            Activity activity = getActivity();
            if (activity != null) {
                activity.setTitle(R.string.page5_inr_config);
                UIUtils.setDisplayHomeAsUpEnabled(activity, true);
            }

            // The counts 0x10, 0x08 and 0x04 equal the number of values the 4-, 3- and 2-bit
            // fields can hold.
            UIUtils.initSpinnerItem(activity, _spinner_INR_insensitivity_L, 0x10);
            UIUtils.initSpinnerItem(activity, _spinner_INR_insensitivity_R, 0x10);
            UIUtils.initSpinnerItem(activity, _spinner_INR_gain_index_L, 0x08);
            UIUtils.initSpinnerItem(activity, _spinner_INR_gain_index_R, 0x08);
            UIUtils.initSpinnerItem(activity, _spinner_INR_gain_L, 0x04);
            UIUtils.initSpinnerItem(activity, _spinner_INR_gain_R, 0x04);

            // Kept true while the listeners are attached and the first read runs, so selection
            // callbacks made during setup return early in send_command.
            _is_showing_option=true;
            Log.i(TAG, "_is_showing_option1="+_is_showing_option);
            _checkBox_INR_switch_L.setOnCheckedChangeListener(this);
            _checkBox_INR_switch_R.setOnCheckedChangeListener(this);
            _spinner_INR_insensitivity_L.setOnItemSelectedListener(this);
            _spinner_INR_insensitivity_R.setOnItemSelectedListener(this);
            _spinner_INR_gain_L.setOnItemSelectedListener(this);
            _spinner_INR_gain_R.setOnItemSelectedListener(this);

            init_option();
        } catch (Exception err) {
            Log.e(TAG, err.getMessage(), err);
            UIUtils.showDialog(getActivity(), R.string.warning, err.getMessage());
        }
    }

    public void disConnected() {
        try {
            Log.i(TAG, "Page5_INR_Config_disConnected");
            NavHostFragment.findNavController(this).navigate(R.id.action_page5_INR_Config_to_FirstFragment);
        } catch (Exception err) {
            Log.e(TAG, err.getMessage(), err);
        }
    }
    public void onNotify(byte[] bData){
        if (_dev.isHearTuningMPTestON(bData))
            disConnected();
    }

    void init_option(){
        try {
            // Controls stay disabled from here until the finally in init_option_ing posts
            // enableBtn(true).
            enableBtn(false);
            new Thread(new Runnable() {
                public void run() {

                    try {
                        init_option_ing();
                    } catch (Exception err) {
                        Log.e(TAG, err.getMessage(), err);
                    }
                }
            }).start();
        } catch (Exception err) {
            Log.e(TAG, err.getMessage(), err);
            enableBtn(true);
            UIUtils.showDialog(getActivity(), R.string.warning, err.getMessage());
        }
    }

    void init_option_ing() {
        try {
            byte[] pkt = _dev.send_HA_HA_command("Get_INR_Config", false, HA_Commands.SetGet_INR_Config);
            Log.i(TAG, "Get_INR_Config=" + Utils.toHexString(pkt, -1));
            // The value is the four bytes from index 4, so a reply shorter than 8 bytes is
            // rejected.
            if (pkt.length < 8)
                throw new Exception("Response Data Error");
            // Example: i = 0x0000011B decodes to left switch on, insensitivity (0x1A >> 1) = 13,
            // gain index 0 and gain 1, with every right-side field 0.
            int i = BitConverter.ToInt32(pkt, 4);

            _INR_switch_L = ((i & 0x00000001) > 0);
            _INR_insensitivity_L = ((i & 0x0000001e)>>1);
            _INR_gain_index_L = ((i & 0x000000e0)>>5);
            _INR_gain_L = ((i & 0x00000300)>>8);

            // The right side uses the same layout moved up 16 bits: switch at bit 16,
            // insensitivity 17 to 20, gain index 21 to 23, gain 24 to 25.
            _INR_switch_R = (((i & 0x00010000) >> 16) > 0);
            _INR_insensitivity_R = ((i & 0x001e0000)>>17);
            _INR_gain_index_R = ((i & 0x00e00000)>>21);
            _INR_gain_R = ((i & 0x03000000)>>24);

            Log.i(TAG, "_INR_switch_L="+_INR_switch_L);
            Log.i(TAG, "_INR_insensitivity_L="+_INR_insensitivity_L);
            Log.i(TAG, "_INR_gain_index_L="+_INR_gain_index_L);
            Log.i(TAG, "_INR_gain_L="+_INR_gain_L);

            Log.i(TAG, "_INR_switch_R="+_INR_switch_R);
            Log.i(TAG, "_INR_insensitivity_R="+_INR_insensitivity_R);
            Log.i(TAG, "_INR_gain_index_R="+_INR_gain_index_R);
            Log.i(TAG, "_INR_gain_R="+_INR_gain_R);

            // This runs on a separate thread, so every view update, error dialog and re-enable is
            // posted to the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    show_option();
                }
            });
        } catch (Exception err) {
            Log.e(TAG, err.getMessage(), err);
            String errmsg = err.getMessage();
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    UIUtils.showDialog(getActivity(), R.string.warning, errmsg);
                }
            });
        }
        finally{
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    enableBtn(true);
                }
            });
        }
    }

    void show_option(){
        try {
            if (getActivity() == null)
                return;
            _checkBox_INR_switch_L.setChecked(_INR_switch_L);
            _checkBox_INR_switch_R.setChecked(_INR_switch_R);
            // Each decoded value is used as the item position, while send_command parses the
            // selected item's text back, so the two agree only if the item at position n reads as
            // n.
            _spinner_INR_insensitivity_L.setSelection(_INR_insensitivity_L);
            _spinner_INR_insensitivity_R.setSelection(_INR_insensitivity_R);
            _spinner_INR_gain_index_L.setSelection(_INR_gain_index_L);
            _spinner_INR_gain_index_R.setSelection(_INR_gain_index_R);
            _spinner_INR_gain_L.setSelection(_INR_gain_L);
            _spinner_INR_gain_R.setSelection(_INR_gain_R);
            // The flag is cleared only after a successful read, so until then send_command returns
            // at once and no edit is written.
            _is_showing_option = false;
            Log.i(TAG, "_is_showing_option2="+_is_showing_option);
        } catch (Exception err) {
            Log.e(TAG, err.getMessage(), err);
            enableBtn(true);
            UIUtils.showDialog(getActivity(), R.string.warning, err.getMessage());
        }
    }

    void enableBtn(boolean decision){
        _checkBox_INR_switch_L.setEnabled(decision);
        _checkBox_INR_switch_R.setEnabled(decision);
        _spinner_INR_insensitivity_L.setEnabled(decision);
        _spinner_INR_insensitivity_R.setEnabled(decision);
        _spinner_INR_gain_index_L.setEnabled(decision);
        _spinner_INR_gain_index_R.setEnabled(decision);
        _spinner_INR_gain_L.setEnabled(decision);
        _spinner_INR_gain_R.setEnabled(decision);
        UIUtils.showProgressBar(getActivity(), decision);
    }

    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        try {
            // Any spinner other than spinner_mode_index sends the full configuration built from
            // all the controls.
            if(adapterView.getId()==R.id.spinner_mode_index){
                Log.i(TAG, "onItemSelected-init_option............");
                init_option();
            }
            else{
                Log.i(TAG, "onItemSelected-send_command............");
                send_command();
            }
        } catch (Exception err) {
            UIUtils.showDialog(getActivity(), R.string.warning, err.getMessage());
        }
    }

    public void onNothingSelected(AdapterView<?> parent) {

    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
        try {
            Log.i(TAG, "onCheckedChanged-send_command............");
            send_command();
        } catch (Exception err) {
            UIUtils.showDialog(getActivity(), R.string.warning, err.getMessage());
        }
    }

    void send_command() throws Exception {
        if (_is_showing_option)
            return;

        byte[] pkt = null;
        
        // Spinner values come from parsing the selected item's text with Byte.parseByte; a parse
        // failure throws out of send_command, and the listener shows it in a dialog.
        int _INR_switch_L2=(_checkBox_INR_switch_L.isChecked()?1:0);
        int _INR_insensitivity_L2=Byte.parseByte(_spinner_INR_insensitivity_L.getSelectedItem().toString());
        int _INR_gain_index_L2=Byte.parseByte(_spinner_INR_gain_index_L.getSelectedItem().toString());
        int _INR_gain_L2=Byte.parseByte(_spinner_INR_gain_L.getSelectedItem().toString());

        int _INR_switch_R2=(_checkBox_INR_switch_R.isChecked()?1:0);
        int _INR_insensitivity_R2=Byte.parseByte(_spinner_INR_insensitivity_R.getSelectedItem().toString());
        int _INR_gain_index_R2=Byte.parseByte(_spinner_INR_gain_index_R.getSelectedItem().toString());
        int _INR_gain_R2=Byte.parseByte(_spinner_INR_gain_R.getSelectedItem().toString());

        // Every control change rebuilds all eight fields, so this check turns callbacks that only
        // report the state just loaded or written into no-ops.
        if(_INR_switch_L==_checkBox_INR_switch_L.isChecked() &&
                _INR_insensitivity_L==_INR_insensitivity_L2 &&
                _INR_gain_index_L==_INR_gain_index_L2 &&
                _INR_gain_L==_INR_gain_L2 &&
                _INR_switch_R==_checkBox_INR_switch_R.isChecked() &&
                _INR_insensitivity_R==_INR_insensitivity_R2 &&
                _INR_gain_index_R==_INR_gain_index_R2 &&
                _INR_gain_R==_INR_gain_R2
        )   //判斷是否有變更值,有變更值再寫入,沒有變更值不寫入.
            return;

        // Example: left switch 1, insensitivity 13, gain index 0, gain 1 gives 1 | (13 << 1) | (1
        // << 8) = 0x11B; the masks keep each value inside its own bits.
        int i=0;
        i=i | ((_INR_switch_L2 & 0x01) << 0);
        i=i | ((_INR_insensitivity_L2 & 0x0f) << 1);
        i=i | ((_INR_gain_index_L2 & 0x07) << 5);
        i=i | ((_INR_gain_L2 & 0x03) << 8);

        i=i | ((_INR_switch_R2 & 0x01) << 16);
        i=i | ((_INR_insensitivity_R2 & 0x0f) << 17);
        i=i | ((_INR_gain_index_R2 & 0x07) << 21);
        i=i | ((_INR_gain_R2 & 0x03) << 24);

        pkt = BitConverter.GetBytes(i);
        // This write runs on whatever thread called send_command, which is the UI thread when a
        // listener fires; if it throws, the stored fields below keep their old values, so the next
        // change writes again.
        AutoConnectSPP.getDevObjSPP().send_HA_HA_command("Set_INR_Config", true, HA_Commands.SetGet_INR_Config, pkt);
        
        //直接將目前設定值存回_INR_switch_L...
        _INR_switch_L = _INR_switch_L2>0; 
        _INR_insensitivity_L = _INR_insensitivity_L2;
        _INR_gain_index_L = _INR_gain_index_L2;
        _INR_gain_L = _INR_gain_L2;

        _INR_switch_R = _INR_switch_R2>0;
        _INR_insensitivity_R = _INR_insensitivity_R2;
        _INR_gain_index_R = _INR_gain_index_R2;
        _INR_gain_R = _INR_gain_R2;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "-------------------------Page5_INR_Config.onCreate()-------------------------");
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "-------------------------Page5_INR_Config.onCreateView()-------------------------");
        return inflater.inflate(R.layout.fragment_page5_inr_config, container, false);
    }

    //當hidden/show時，此函式不會被呼叫.
    public void onResume()
    {
        super.onResume();
        Log.i(TAG, "-------------------------Page5_INR_Config.onResume()-------------------------");
        // Leaves the page at once if the link dropped while the page was not in the foreground.
        if (!AutoConnectSPP.isConnected())
            disConnected();
    }
}
