/*
 * Shows and changes a hearing device's left and right level over a serial link held by the shared
 * DevObjSPP object. When the view is created, init_option disables the controls and reads the
 * level count, current indices, sync switch and channel setting on a background thread, then
 * show_option fills the spinners on the UI thread. The step buttons, the spinners and the checkbox
 * send commands back to the device. onNotify keeps the stored indices and the spinners in step
 * with level changes the device reports. The stored indices and the sync flag are written from
 * worker threads, the UI thread and notifications, and they also stop spinner and checkbox changes
 * made by code from being sent back to the device.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.fragment.NavHostFragment;

import com.melvitix.audiocontrol.AutoConnectSPP;
import com.melvitix.audiocontrol.DevObjSPP;
import com.melvitix.audiocontrol.INotifyListener;
import com.melvitix.audiocontrol.R;
import com.melvitix.audiocontrol.UIUtils;
import com.melvitix.audiocontrol.Utils;
import com.melvitix.audiocontrol.WorkerUtils;

/**
 * The fragment is its own click, spinner, checkbox and device-notification listener, so each
 * callback below separates its sources by view id or by the bytes it is given.
 */
public class Page2_Level extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener
        , CompoundButton.OnCheckedChangeListener,INotifyListener
{
    static  String TAG="AW_HA";

    Button _button_level_down
            ,_button_level_up
            ,_button_level_up_left
            ,_button_level_up_right
            ,_button_level_down_left
            ,_button_level_down_right
            ;

    /**
     * Both spinners are sized from _level_count. Their position is the level index the device
     * uses.
     */
    Spinner _spinner_left_level
            ,_spinner_right_level
    ;

    CheckBox _checkBox_level_sync_switch;

    /**
     * Taken from AutoConnectSPP in onViewCreated. reload_index and init_option_ing use this
     * reference, while the click, spinner and checkbox handlers fetch the object again each time.
     */
    DevObjSPP _dev;

    /**
     * Filled from bytes 4 and 5 of the Get_Level_Mode_Count reply. Only _level_count sizes the
     * spinners.
     */
    int _level_count=0   //分档个数
            ,_mode_count=0  //模式个数
    ;

    /**
     * Zero-based indices last sent to or read from the device. onItemSelected compares the spinner
     * choice against them, so they must be updated before any setSelection call made by code, or
     * that call would send the same level back.
     */
    int _level_index_left=0 //当前档位
            ,_level_index_right=0 //当前档位
    ;

    /**
     * _is_stereo, like the test-mode state, hides the sync checkbox in show_level_sync_switch.
     */
    boolean
            _is_level_sync_switch=false
            ,_is_stereo=false//是否立体声
    ;
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i(TAG,"-------------------------Page1_Level.onViewCreated()-------------------------");
        try
        {
            _spinner_left_level=view.findViewById(R.id.spinner_left_level);
            _spinner_right_level=view.findViewById(R.id.spinner_right_level);
            _checkBox_level_sync_switch=view.findViewById(R.id.checkBox_level_sync_switch);

            _button_level_up=view.findViewById(R.id.button_level_up);
            _button_level_down=view.findViewById(R.id.button_level_down);
            _button_level_up_left=view.findViewById(R.id.button_level_up_left);
            _button_level_up_right=view.findViewById(R.id.button_level_up_right);
            _button_level_down_left=view.findViewById(R.id.button_level_down_left);
            _button_level_down_right=view.findViewById(R.id.button_level_down_right);

            _spinner_left_level.setOnItemSelectedListener(this);
            _spinner_right_level.setOnItemSelectedListener(this);

            _checkBox_level_sync_switch.setOnCheckedChangeListener(this);

            _button_level_up.setOnClickListener(this);
            _button_level_down.setOnClickListener(this);
            _button_level_up_left.setOnClickListener(this);
            _button_level_up_right.setOnClickListener(this);
            _button_level_down_left.setOnClickListener(this);
            _button_level_down_right.setOnClickListener(this);

            // Registering as the notify listener sends every device notification to onNotify and
            // every disconnect to disConnected while this page is shown.
            _dev= AutoConnectSPP.getDevObjSPP();
            _dev.setINotifyListener(this);

            Activity activity=getActivity();
            if(activity!=null)
            {
                activity.setTitle(R.string.page2_level);
                UIUtils.setDisplayHomeAsUpEnabled(activity,true);
            }

            // Runs last because enableBtn and the later show_option use the views bound above.
            init_option();
        }
        catch (Exception ex)
        {
            Log.e(TAG,ex.getMessage(),ex);
            UIUtils.showDialog(getActivity(),R.string.warning, ex.getMessage());
        }
    }
    void onModeChanged()
    {
        // Views can only change on the UI thread, so the visibility update is posted there. If the
        // fragment is detached, getActivity() is null and the exception is caught and logged.
        Log.i(TAG,"onModeChanged.isHearTuningMPTestON=" + _dev.isHearTuningMPTestON());
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    show_level_sync_switch();
                }
            });
        }
        catch (Exception ex)
        {
            Log.e(TAG,ex.getMessage(),ex);
        }
    }

    private void show_level_sync_switch()
    {
        try
        {
            // The checkbox is hidden, not just disabled, in hearing-tuning or MP test mode or when
            // the channel setting reported stereo. Otherwise it is shown.
            if(_dev.isHearTuningMPTestON()||_is_stereo)
            {
                _checkBox_level_sync_switch.setVisibility(View.GONE);
                Log.i(TAG,"onModeChanged.isHearTuningMPTestON=setEnabled(false)");
                Log.i(TAG,"onModeChanged._is_stereo=" + _is_stereo);
            }
            else
            {
                _checkBox_level_sync_switch.setVisibility(View.VISIBLE);
                Log.i(TAG,"onModeChanged.isHearTuningMPTestON=setEnabled(true)");
            }
            Log.i(TAG,"_checkBox_level_sync_switch.isEnabled()=" + _checkBox_level_sync_switch.isEnabled());
        }
        catch (Exception ex)
        {
            Log.e(TAG,ex.getMessage(),ex);
        }
    }

    @Override
    public void disConnected() {
        try
        {
            Log.i(TAG,"Page1_Level_disConnected");
            // Leaves this page for the first fragment through the navigation graph. onResume calls
            // this as well when the link is already down.
            NavHostFragment.findNavController(this)
                    .navigate(R.id.action_page1_Level_to_FirstFragment);
        }
        catch (Exception ex)
        {
            Log.e(TAG,ex.getMessage(),ex);
        }
    }

    @Override
    public void onNotify(byte[] data)
    {
        Log.i(TAG,"Page1_Level=" + Utils.toHexString(data,-1));
        try
        {
            // Passes the raw notification to the device object before the length check, so the
            // checkbox visibility is refreshed for every notification, short ones included.
            _dev.isHearTuningMPTestON(data);
            onModeChanged();

            // Byte 1 is the command, and bytes 3 and 4 hold the left and right indices, so at
            // least 5 bytes are needed.
            if(data==null||data.length<5)return;

            // Byte 1 equal to Level_Up or Level_Down matches the command bytes that onClick sends, so
            // this branch handles the device reporting a level step.
            if(data[1]==HA_Commands.Level_Up||data[1]==HA_Commands.Level_Down)
            {
                 // Notifications carry the indices at bytes 3 and 4, while Get_Level_Index replies
                 // carry them at bytes 4 and 5. Storing them first makes the setSelection calls
                 // below match in onItemSelected, so nothing is sent back.
                 _level_index_left = data[3];
                 _level_index_right = data[4];

                Log.i(TAG, "onNotify_level_index_left=" + _level_index_left);
                Log.i(TAG, "onNotify_level_index_right=" + _level_index_right);

                final String msg = (data[1] == HA_Commands.Level_Up ? "Level Up" : "Level Down") + " " + Utils.toHexString(data, -1);

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                           _spinner_left_level.setSelection(_level_index_left);
                            _spinner_right_level.setSelection(_level_index_right);
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                        } catch (Exception e2) {
                            Log.e(TAG, e2.getMessage(), e2);
                        }
                    }
                });
            }
            else  //默认
            {
                // Any other notification is only shown as a hex toast.
                final String msg="onNotify=" + Utils.toHexString(data,-1);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                        } catch (Exception e2) {
                            Log.e(TAG, e2.getMessage(), e2);
                        }
                    }
                });
            }

        }
        catch (Exception ex)
        {
            Log.e(TAG,ex.getMessage(),ex);
        }
    }

    void init_option()
    {
        try
        {
            // Spinners, checkbox and the two main step buttons stay disabled until the background
            // read ends.
            enableBtn(false);

            // The device calls block while waiting for replies, so they run on their own thread
            // instead of the UI thread.
            Thread thread=new Thread(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        init_option_ing();
                    }
                    catch (Exception ex)
                    {
                        Log.e(TAG,ex.getMessage(),ex);
                    }
                }
            });
            thread.start();
        }
        catch (Exception ex)
        {
            Log.e(TAG,ex.getMessage(),ex);
            enableBtn(true);
            UIUtils.showDialog(getActivity(),R.string.warning, ex.getMessage());
        }
    }

    void init_option_ing()
    {
       try
        {
           // Reply byte 4 is the level count and byte 5 is the mode count. For example, a byte 4
           // of 5 yields spinners with five entries.
           byte[] data=_dev.send_HA_HA_command("Get_Level_Mode_Count",false ,HA_Commands.Get_Level_Mode_Count);
           Log.i(TAG,"Get_Level_Mode_Count=" + Utils.toHexString(data,-1));
            _level_count=data[4];
            _mode_count=data[5];

            data=_dev.send_HA_HA_command("Get_Level_Index",false ,HA_Commands.SetGet_Level_Index);
            Log.i(TAG,"Get_Level_Index=" + Utils.toHexString(data,-1));
            _level_index_left=data[4];
            _level_index_right=data[5];

           // The sync switch is read only when none of the three tuning or test mode flags is set.
           // Otherwise _is_level_sync_switch keeps its earlier value, false on first load.
           if(!_dev.IS_HA_HEARINGTUNINGMODE_L_ON&&!_dev.IS_HA_HEARINGTUNINGMODE_R_ON&&!_dev.IS_HA_MPTESTMODE_L_ON)
           {
               data=_dev.send_HA_HA_command("Get_Level_Sync_Switch",false ,HA_Commands.SetGet_Level_Sync_Switch);
               Log.i(TAG,"Get_Level_Sync_Switch=" + Utils.toHexString(data,-1));
               _is_level_sync_switch=(data[4]>0);
           }

            // Byte 3 of the channel-settings reply equal to 0 is taken as stereo.
            data=_dev.send_HA_Device_command("GET_DEVICE_CHANNEL_SETTINGS",HA_Commands.GET_DEVICE_CHANNEL_SETTINGS);
            _is_stereo=(data[3]==0);
            Log.i(TAG,"_is_stereo=" + _is_stereo);

            Log.i(TAG,"_level_count=" + _level_count);
            Log.i(TAG,"_mode_count=" + _mode_count);
            Log.i(TAG,"_level_index_left=" + _level_index_left);
            Log.i(TAG,"_level_index_right=" + _level_index_right);
            Log.i(TAG,"_is_level_sync_switch=" + _is_level_sync_switch);

            // show_option touches views, so it is posted to the UI thread after all the fields are
            // filled.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    show_option();
                }
            });
            // The finally block still runs after this return, so the controls are re-enabled on
            // success and on failure.
            return;
        }
        catch (Exception ex)
        {
           Log.e(TAG,ex.getMessage(),ex);
            final String msg1=ex.getMessage();

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UIUtils.showDialog(getActivity(),R.string.warning,msg1);
                }
            });
        }
       finally
       {
           getActivity().runOnUiThread(new Runnable() {
               @Override
               public void run() {
                   enableBtn(true);
               }
           });
       }
    }

    void show_option()
    {
        try
        {
            FragmentActivity context=getActivity();
            if(context==null)return;

            // initSpinnerItem is given _level_count, so the spinner size follows the count read
            // from the device.
            UIUtils.initSpinnerItem(context,_spinner_left_level  ,_level_count,true);
            UIUtils.initSpinnerItem(context,_spinner_right_level  ,_level_count,true);

            // The indices are set before the selections are made, so the onItemSelected calls
            // these trigger find equal values and send nothing.
            _spinner_left_level.setSelection(_level_index_left);
            _spinner_right_level.setSelection(_level_index_right);
            // Matches _is_level_sync_switch, so onCheckedChanged returns early instead of sending
            // the switch back.
            _checkBox_level_sync_switch.setChecked(_is_level_sync_switch);

            show_level_sync_switch();
        }
        catch (Exception ex)
        {
            Log.e(TAG,ex.getMessage(),ex);
            enableBtn(true);
            UIUtils.showDialog(getActivity(),R.string.warning, ex.getMessage());
        }
    }

    void enableBtn(boolean enable)
    {
        _spinner_left_level.setEnabled(enable);
        _spinner_right_level.setEnabled(enable);
        _checkBox_level_sync_switch.setEnabled(enable);
        _button_level_up.setEnabled(enable);
        _button_level_down.setEnabled(enable);

        // The progress bar call is given the same flag, so it changes together with the enabled
        // state.
        UIUtils.showProgressBar(getActivity(),enable);
    }

    @Override
    public void onClick(View v)
    {
        // The step and the read-back run on the WorkerUtils thread; the spinners and any error are
        // shown on the UI thread.
        final Activity activity = getActivity();
        // The lambda captures the activity taken above, not a later getActivity() result, so the
        // error dialog uses the activity present at the time of the click.
        WorkerUtils.submitSingleSubThread(() -> {
        try
        {
           // The last byte picks the side. The main up and down buttons send 3, the left buttons
           // send 1 and the right buttons send 2. The true flag also differs from the read
           // commands, which pass false.
           if(v.getId()==R.id.button_level_up)
           {
               AutoConnectSPP.getDevObjSPP().send_HA_HA_command("level_up",true ,HA_Commands.Level_Up, (byte) 3);
           }
           else if(v.getId()==R.id.button_level_down)
           {
               AutoConnectSPP.getDevObjSPP().send_HA_HA_command("level_down",true ,HA_Commands.Level_Down, (byte) 3);
           }
           else if(v.getId()==R.id.button_level_down_left)
           {
               AutoConnectSPP.getDevObjSPP().send_HA_HA_command("level_down_left",true ,HA_Commands.Level_Down, (byte) 1);
           }
           else if(v.getId()==R.id.button_level_down_right)
           {
               AutoConnectSPP.getDevObjSPP().send_HA_HA_command("level_down_right",true ,HA_Commands.Level_Down, (byte) 2);
           }
           else if(v.getId()==R.id.button_level_up_left)
           {
               AutoConnectSPP.getDevObjSPP().send_HA_HA_command("level_up_left",true ,HA_Commands.Level_Up, (byte) 1);
           }
           else if(v.getId()==R.id.button_level_up_right)
           {
               AutoConnectSPP.getDevObjSPP().send_HA_HA_command("level_up_right",true ,HA_Commands.Level_Up, (byte) 2);
           }
           else return;
            // Reached only after one of the six known buttons sent its step. Any other id returns
            // early and reads nothing.
            reload_index();
        }
        catch (Exception ex)
        {
            activity.runOnUiThread(() -> UIUtils.showDialog(activity,R.string.warning, ex.getMessage()));
        }
        });
    }

    /**
     * Any exception is passed up to the caller. onClick catches it and shows it in a dialog. The
     * spinners are set on the UI thread.
     */
    void reload_index() throws Exception
    {
        // Reads both indices back from bytes 4 and 5 of the reply, so the spinners show the level
        // the device actually holds after the step, including when the level stayed the same at
        // either end of the range.
        byte[] data=_dev.send_HA_HA_command("Get_Level_Index",false ,HA_Commands.SetGet_Level_Index);
        Log.i(TAG,"Get_Level_Index=" + Utils.toHexString(data,-1));
        // Stored before the UI post, so the setSelection calls there find matching values in
        // onItemSelected and send no Set_Level_Index.
        _level_index_left=data[4];
        _level_index_right=data[5];
        getActivity().runOnUiThread(() -> {
            _spinner_left_level.setSelection(_level_index_left);
            _spinner_right_level.setSelection(_level_index_right);
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        try
        {
            Log.i(TAG,"onItemSelected......");

            // Each spinner's label is parsed as a number and one is subtracted to get the
            // zero-based index. For example, a label of "3" gives 2. Both sides are read whichever
            // spinner fired, because Set_Level_Index always carries left and right together.
            int value_left=Integer.parseInt(_spinner_left_level.getSelectedItem().toString())-1;
            int value_right=Integer.parseInt(_spinner_right_level.getSelectedItem().toString())-1;
            // Selections made by code (show_option, onNotify, reload_index) arrive with values
            // already stored, so only a user change reaches the send below.
            if(_level_index_left==value_left&&_level_index_right==value_right)return;

            // Unlike onClick, this command runs on the UI thread. The fields are updated only
            // after the send returns, so a failed send leaves them unchanged and the dialog is
            // shown.
            AutoConnectSPP.getDevObjSPP().send_HA_HA_command("Set_Level_Index",true ,HA_Commands.SetGet_Level_Index,(byte)value_left,(byte)value_right);
            _level_index_left=value_left;
            _level_index_right=value_right;
        }
        catch (Exception ex)
        {
            UIUtils.showDialog(getActivity(),R.string.warning, ex.getMessage());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        try
        {
            Log.i(TAG,"onCheckedChanged....");
            // Skips the echo from setChecked in show_option, which passes the value already
            // stored.
            if(_is_level_sync_switch==isChecked)return;

            // Sends 1 for checked and 0 for unchecked. The flag is stored only after the send
            // succeeds.
            AutoConnectSPP.getDevObjSPP().send_HA_HA_command("Set_Level_Sync_Switch",true ,HA_Commands.SetGet_Level_Sync_Switch,(byte)(isChecked?1:0));

            _is_level_sync_switch=isChecked;
        }
        catch (Exception ex)
        {
            UIUtils.showDialog(getActivity(),R.string.warning, ex.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG,"-------------------------Page1_Level.onCreate()-------------------------");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Log.i(TAG,"-------------------------Page1_Level.onCreateView()-------------------------");
        return inflater.inflate(R.layout.fragment_page2_level, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG,"-------------------------Page1_Level.onStart()-------------------------");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG,"-------------------------Page1_Level.onResume()-------------------------");
        // Connection loss while the page was in the background sends the user back to the first
        // fragment on return.
        if(!AutoConnectSPP.isConnected())
        {
            disConnected();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG,"-------------------------Page1_Level.onPause()-------------------------");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG,"-------------------------Page1_Level.onStop()-------------------------");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.i(TAG,"-------------------------Page1_Level.onDestroyView()-------------------------");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG,"-------------------------Page1_Level.onDestroy()-------------------------");
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Log.i(TAG,"-------------------------Page1_Level.onAttach()-------------------------");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.i(TAG,"-------------------------Page1_Level.onDetach()-------------------------");
    }



}
