/*
 * Shows and edits four on/off flags of the connected device, held as bits 0 to 3 of one byte. When
 * the view is created, it takes the shared device object and registers for notifications. It then
 * starts a thread that reads the byte, decodes it into the boolean fields, and on the UI thread
 * copies them into the check boxes before re-enabling the controls. The _is_showing_option flag
 * stops those setChecked calls from being sent back as edits. After that, each toggle of the two
 * visible boxes packs all four boxes into a byte and writes it on a worker thread. A notification
 * accepted by isHearTuningMPTestON, or resuming while disconnected, navigates back to the first
 * screen.
 */
package com.melvitix.audiocontrol.func;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.melvitix.audiocontrol.AutoConnectSPP;
import com.melvitix.audiocontrol.DevObjSPP;
import com.melvitix.audiocontrol.INotifyListener;
import com.melvitix.audiocontrol.R;
import com.melvitix.audiocontrol.UIUtils;
import com.melvitix.audiocontrol.Utils;
import com.melvitix.audiocontrol.WorkerUtils;

public class Page4_AFC_Config extends Fragment implements CompoundButton.OnCheckedChangeListener, INotifyListener {
    static String TAG = "AW_HA";

    DevObjSPP _dev;

    CheckBox _checkBox_AFC_switch_L;
    CheckBox _checkBox_AFC_switch_R;
    CheckBox _checkBox_AFC_GR_switch_L;
    CheckBox _checkBox_AFC_GR_switch_R;
    /**
     * Last values decoded from the device, bit 0 to bit 3 in declaration order; show_option copies
     * them into the boxes.
     */
    boolean _AFC_switch_L;
    boolean _AFC_switch_R;
    boolean _AFC_GR_switch_L;
    boolean _AFC_GR_switch_R;
    /**
     * Starts true, so no edit is sent before show_option has run at least once.
     */
    boolean _is_showing_option = true;

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i(TAG, "-------------------------Page4_AFC_Config.onViewCreated()-------------------------");
        try {
            _checkBox_AFC_switch_L = view.findViewById(R.id.checkBox_AFC_switch_L);
            _checkBox_AFC_switch_R = view.findViewById(R.id.checkBox_AFC_switch_R);
            _checkBox_AFC_GR_switch_L = view.findViewById(R.id.checkBox_AFC_GR_switch_L);
            _checkBox_AFC_GR_switch_R = view.findViewById(R.id.checkBox_AFC_GR_switch_R);
            // The GR boxes are hidden and have no listener, but show_option still sets them and
            // send_command still packs them into bits 2 and 3, so the values read from the device
            // go back unchanged.
            _checkBox_AFC_GR_switch_L.setVisibility(View.INVISIBLE);
            _checkBox_AFC_GR_switch_R.setVisibility(View.INVISIBLE);
            _dev = AutoConnectSPP.getDevObjSPP();
            _dev.setINotifyListener(this);
            Activity activity = getActivity();
            if (activity != null) {
                activity.setTitle(R.string.page4_afc_config);
                UIUtils.setDisplayHomeAsUpEnabled(activity, true);
            }

            // The read runs in the background, so the listeners below are attached before it ends;
            // they stay silent because _is_showing_option is still true when show_option calls
            // setChecked.
            init_option();

            _checkBox_AFC_switch_L.setOnCheckedChangeListener(this);
            _checkBox_AFC_switch_R.setOnCheckedChangeListener(this);
        } catch (Exception err) {
            Log.e(TAG, err.getMessage(), err);
            UIUtils.showDialog(getActivity(), R.string.warning, err.getMessage());
        }
    }
    public void disConnected() {
        try {
            Log.i(TAG, "Page4_AFC_Config_disConnected");
            NavHostFragment.findNavController(this).navigate(R.id.action_page4_AFC_Config_to_FirstFragment);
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
            // Controls are disabled before the read starts, so the user cannot toggle a box while
            // the read is in progress.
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
            // The flags are the byte at index 4 of the response, so a reply shorter than 5 bytes
            // is rejected; for example 0x05 decodes to L on, R off, GR L on, GR R off.
            byte[] pkt = _dev.send_HA_HA_command("Get_AFC_Config", false, HA_Commands.SetGet_AFC_Config);
            Log.i(TAG, "Get_AFC_Config=" + Utils.toHexString(pkt, -1));
            if (pkt.length < 5)
                throw new Exception("Response Data Error");
            int i = pkt[4];
            _AFC_switch_L = ((i & 0x01) > 0);
            _AFC_switch_R = ((i & 0x02) > 0);
            _AFC_GR_switch_L = ((i & 0x04) > 0);
            _AFC_GR_switch_R = ((i & 0x08) > 0);
            Log.i(TAG, "_AFC_switch_L="+_AFC_switch_L);
            Log.i(TAG, "_AFC_switch_R="+_AFC_switch_R);
            Log.i(TAG, "_AFC_GR_switch_L="+_AFC_GR_switch_L);
            Log.i(TAG, "_AFC_GR_switch_R="+_AFC_GR_switch_R);
            // This method runs on the thread started by init_option, so each change to the views
            // is posted to the UI thread.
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
            // The controls are re-enabled whether the read succeeds or fails.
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
            // Held true while the boxes are set, so onCheckedChanged ignores these calls; finally
            // clears it even if setChecked throws.
            _is_showing_option = true;
            _checkBox_AFC_switch_L.setChecked(_AFC_switch_L);
            _checkBox_AFC_switch_R.setChecked(_AFC_switch_R);
            _checkBox_AFC_GR_switch_L.setChecked(_AFC_GR_switch_L);
            _checkBox_AFC_GR_switch_R.setChecked(_AFC_GR_switch_R);
        } catch (Exception err) {
            Log.e(TAG, err.getMessage(), err);
            enableBtn(true);
            UIUtils.showDialog(getActivity(), R.string.warning, err.getMessage());
        }
        finally{
            _is_showing_option = false;
        }
    }

    /**
     * One flag sets the enabled state of all four boxes and is also passed to
     * UIUtils.showProgressBar.
     */
    void enableBtn(boolean decision){
        _checkBox_AFC_switch_L.setEnabled(decision);
        _checkBox_AFC_switch_R.setEnabled(decision);
        _checkBox_AFC_GR_switch_L.setEnabled(decision);
        _checkBox_AFC_GR_switch_R.setEnabled(decision);
        UIUtils.showProgressBar(getActivity(), decision);
    }

    /**
     * Fires for user toggles and for setChecked calls from code alike, which is why the flag is
     * checked first.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
        if (_is_showing_option)
            return;
        try {
            send_command();
        } catch (Exception err) {
            UIUtils.showDialog(getActivity(), R.string.warning, err.getMessage());
        }
    }

    void send_command() throws Exception {
        if (_is_showing_option)
            return;

        // Built from the boxes rather than the fields: L checked, R unchecked, GR L checked and GR
        // R unchecked gives 0x01 | 0x04 = 0x05.
        int cmdValue= 0;
        if(_checkBox_AFC_switch_L.isChecked())
            cmdValue=cmdValue|0x01;
        if(_checkBox_AFC_switch_R.isChecked())
            cmdValue=cmdValue|0x02;
        if(_checkBox_AFC_GR_switch_L.isChecked())
            cmdValue=cmdValue|0x04;
        if(_checkBox_AFC_GR_switch_R.isChecked())
            cmdValue=cmdValue|0x08;
        // Like the read, this write runs off the UI thread, and a failure is shown on it.
        final byte value = (byte) cmdValue;
        // The activity is taken here on the UI thread so the worker shows any error through that
        // same reference.
        final Activity activity = getActivity();
        WorkerUtils.submitSingleSubThread(() -> {
            try {
                AutoConnectSPP.getDevObjSPP().send_HA_HA_command("Set_AFC_Config", true, HA_Commands.SetGet_AFC_Config, value);
            } catch (Exception err) {
                Log.e(TAG, err.getMessage(), err);
                activity.runOnUiThread(() -> UIUtils.showDialog(activity, R.string.warning, err.getMessage()));
            }
        });

    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "-------------------------Page4_AFC_Config.onCreate()-------------------------");
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "-------------------------Page4_AFC_Config.onCreateView()-------------------------");
        return inflater.inflate(R.layout.fragment_page4_afc_config, container, false);
    }

    //當hidden/show時，此函式不會被呼叫.
    public void onResume()
    {
        super.onResume();
        Log.i(TAG, "-------------------------Page4_AFC_Config.onResume()-------------------------");
        // Leaves the page at once if the link dropped while the page was not in the foreground.
        if (!AutoConnectSPP.isConnected())
            disConnected();
    }

}
