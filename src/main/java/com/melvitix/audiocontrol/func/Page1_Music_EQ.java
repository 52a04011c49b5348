/*
 * Shows and edits a connected device's music equalizer: an overall gain row plus ten
 * frequency-band rows, in a left panel and a right panel. When the view is created, the page
 * registers itself as the device's notify listener and wires every row's buttons, SeekBar and text
 * box. It then asks the device for the channel mode, the on/off state, both global gains and
 * twenty band gains, caches them in fields and copies them into the widgets. A user edit moves a
 * SeekBar, whose handler rewrites the dB text and sends the full global-gain or band-gain set for
 * both channels. While _is_showing_option is true, the send methods return without sending; losing
 * the connection or a test-mode notification navigates back to the first page.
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

public class Page1_Music_EQ extends Fragment implements INotifyListener,
        TextView.OnEditorActionListener,
        CompoundButton.OnCheckedChangeListener,
        SeekBar.OnSeekBarChangeListener,
        View.OnClickListener {
    /**
     * Log tag used by every message this page writes.
     */
    static String TAG = "AW_HA";

    /**
     * Taken from AutoConnectSPP in onViewCreated and used by init_option and onNotify; the send
     * methods fetch the device object from AutoConnectSPP again on each call.
     */
    DevObjSPP _dev;
    View _include_music_eq_l;
    View _include_music_eq_r;
    /**
     * While true, the three send_command methods return at once, so widget changes made by the
     * code itself do not send commands. init_ui, show_ui and onClick set it.
     */
    boolean _is_showing_option=false;

    /**
     * Band rows map SeekBar progress to dB by subtracting this value, so progress 15 is +3 dB.
     * setFreqText also uses it as the max of the overall row's SeekBar, which makes that row's
     * range 0..12.
     */
    int _gain_MAX=12;
    /**
     * Offset for the overall row: progress 0 is -6 dB and progress 12 (the max set in setFreqText)
     * is +6 dB.
     */
    int _global_gain_MAX=6;
    /**
     * Parallel to _freq_txt; index 0 is the overall row, and index i from 1 to 10 pairs with gain
     * array index i-1.
     */
    int[] _freq_ids=new int[]{R.id.include_overall, R.id.include_32,R.id.include_64,R.id.include_125
    ,R.id.include_250,R.id.include_500,R.id.include_1000,R.id.include_2000
    ,R.id.include_4000,R.id.include_8000,R.id.include_16000};
    String[] _freq_txt=new String[]{"Overall", "32Hz","64Hz","125Hz"
            ,"250Hz","500Hz","1KHz","2KHz"
            ,"4KHz","8KHz","16KHz"};
    /**
     * Set from byte 3 of the channel-settings reply. When true, the right panel is hidden and the
     * left values are sent for both channels.
     */
    boolean _is_stereo=false;//是否是立体声,L和R的EQ是否一样。默认为false。

    boolean _is_switch_on=false;
    /**
     * Device values cached by init_option and read only by show_ui; user edits don't update them,
     * because the send methods read the SeekBars directly.
     */
    byte _global_gain_l=0;
    byte _global_gain_r=0;
    byte[] _eq_gain_l=new byte[10];
    byte[] _eq_gain_r=new byte[10];

    public Page1_Music_EQ() {
        // Required empty public constructor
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
        return inflater.inflate(R.layout.fragment_page1_music_eq, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.i(TAG, "-------------------------Page1_Music_EQ.onViewCreated()-------------------------");

        try{
            Activity activity = getActivity();
            if(activity!=null){
                activity.setTitle(R.string.page1_music_eq);
                UIUtils.setDisplayHomeAsUpEnabled(activity,true);
            }
            // The listener and the views must be set up before init_option, because show_ui writes
            // into the views that init_ui looks up.
            _dev=AutoConnectSPP.getDevObjSPP();
            _dev.setINotifyListener(this);
            init_ui(view);

            init_option();
        }catch(Exception ex){
            Log.e(TAG,ex.getMessage(),ex);
            // Any failure during setup is logged and shown to the user as a warning dialog instead
            // of crashing the page.
            UIUtils.showDialog(getActivity(),R.string.warning,ex.getMessage());
        }
    }//public void onViewCreated(View view, Bundle savedInstanceState) {

    @Override
    public void onResume() {
        super.onResume();

        Log.i(TAG, "-------------------------Page9_Mix_Mode_.onResume()-------------------------");

        // The link may have dropped while the page was paused, so the page checks again and leaves
        // if it is no longer connected.
        if(!AutoConnectSPP.isConnected()){
            disConnected();
        }
    }//public void onResume()

    @Override
    public void disConnected(){
        try {
            Log.i(TAG,"Page1_Music_EQ_disConnected");
            NavHostFragment.findNavController(Page1_Music_EQ.this)
                    .navigate(R.id.action_page1_Music_EQ_to_FirstFragment);
        }catch(Exception ex){
            Log.e(TAG,ex.getMessage(),ex);
        }
    }//public void disConnected()

    @Override
    public void onNotify(byte[] param) {
        // Leaves the page whenever the device object reports hearing-tuning test mode in a
        // notification.
        if(_dev.isHearTuningMPTestON(param)){
            disConnected();
        }
    }//public void onNotify(byte[] param) {

    /**
     * 初始化UI
     * @param parentView
     */
    void init_ui(View parentView){
        try {
            // The flag stays raised while listeners are attached; the finally block lowers it even
            // when a view lookup throws.
            _is_showing_option=true;

            _include_music_eq_l = parentView.findViewById(R.id.include_music_eq_l);
            _include_music_eq_r = parentView.findViewById(R.id.include_music_eq_r);
            setFreqText(_include_music_eq_l);
            setFreqText(_include_music_eq_r);

            Switch switch_music_eq=_include_music_eq_l.findViewById(R.id.switch_music_eq);
            switch_music_eq.setOnCheckedChangeListener(this);

            switch_music_eq=_include_music_eq_r.findViewById(R.id.switch_music_eq);
            // The right panel's switch is hidden, so the left switch controls the on/off state for
            // the whole device.
            switch_music_eq.setVisibility(View.GONE);

        }finally {
            _is_showing_option=false;
        }
    }//void init_ui()

    void setFreqText(View subView){
        // Each of the 11 rows gets its label and listeners. Only the overall row's SeekBar max is
        // set here; the band rows keep the max set in the layout.
        for(int i=0;i<_freq_ids.length;i++) {
            View subInclude = subView.findViewById(_freq_ids[i]);
            TextView tv=subInclude.findViewById(R.id.textView_music_eq_freq);
            tv.setText(_freq_txt[i]);
            register_listener(i==0,subInclude);

            if(i==0){
                SeekBar sb=subInclude.findViewById(R.id.seekBar_music_eq);
                sb.setMax(_gain_MAX);
            }
        }//for(int i=0;i<_freq_ids.length;i++) {
    }//void setFreqText(View subView)


    void register_listener(boolean is_global_gain,View subInclude){
        View decBtn=subInclude.findViewById(R.id.button_music_eq_decrease);
        decBtn.setOnClickListener(this);
        View incBtn=subInclude.findViewById(R.id.button_music_eq_increase);
        incBtn.setOnClickListener(this);

        SeekBar sb=subInclude.findViewById(R.id.seekBar_music_eq);
        sb.setOnSeekBarChangeListener(this);

        EditText editText=subInclude.findViewById(R.id.editTextNumber_music_eq_db);
        editText.setOnEditorActionListener(this);
        // The text box is bounded to -6..6 for the overall row and -12..12 for band rows, the same
        // ranges the SeekBar offsets produce.
        editText.setFilters(new InputFilter[]{
                new InputFilterMinMax(is_global_gain?-_global_gain_MAX:-_gain_MAX
                        ,is_global_gain?_global_gain_MAX:_gain_MAX)
        });
    }//void register_listener(boolean is_global_gain,View subInclude)

    /**
     * 初始化选项。__dev发送消息，获取底层的信息，然后刷新界面。
     */
    void init_option(){
        try {
            // 获取是否是立体声
            byte[] result=_dev.send_HA_Device_command("GET_DEVICE_CHANNEL_SETTINGS"
                    ,HA_Commands.GET_DEVICE_CHANNEL_SETTINGS);
            // Each reply is read from index 3 onward.
            _is_stereo=result[3]==0;
            Log.i(TAG,"_is_stereo="+_is_stereo);

            // 获取是否开启了音乐EQ的开关
            result=_dev.send_HA_DSP_command("Get_DSP_EQ_STANDALONE_ONOFF",false
                    ,HA_Commands.DSP_EQ_STANDALONE_ONOFF);
            _is_switch_on=result[3]==1;
            Log.i(TAG,"_is_switch_on="+_is_switch_on);

            // 获取全局增益，左和右声道
            // 第3个参数为Left Global Gain；
            // 第4个参数为Right Global Gain
            result=_dev.send_HA_DSP_command("Get_DSP_EQ_SA_GLOBAL_GAIN",false,HA_Commands.DSP_EQ_SA_GLOBAL_GAIN);
            _global_gain_l = result[3];
            _global_gain_r = result[4];
            Log.i(TAG,"_global_gain_l="+_global_gain_l);
            Log.i(TAG,"_global_gain_r="+_global_gain_r);

            // 获取10段的EQ增益
            // 3-12为Left Gain, 共10个参数，每个大小1，
            // 13-22为Right Gain
            result=_dev.send_HA_DSP_command("Get_DSP_EQ_STANDALONE_GAIN",false,HA_Commands.DSP_EQ_STANDALONE_GAIN);
            // The reply must hold at least 23 bytes; a shorter one makes arraycopy throw, and the
            // catch below reports it in a dialog.
            System.arraycopy(result,3,_eq_gain_l,0,_eq_gain_l.length);
            System.arraycopy(result,13,_eq_gain_r,0,_eq_gain_r.length);

            show_ui();
        }catch(Exception ex){
            Log.e(TAG,ex.getMessage(),ex);
            UIUtils.showDialog(getActivity(),R.string.warning,ex.getMessage());
        }
    }//void init_option()


    /**
     * 刷新UI
     */
    void show_ui(){
        try {
            _is_showing_option=true;

            TextView left_right_l = _include_music_eq_l.findViewById(R.id.textView_music_eq_left_right);
            TextView left_right_r = _include_music_eq_r.findViewById(R.id.textView_music_eq_left_right);
            // 根据立体声还是有左右声，修改界面的显示。这里修改的是Left_Right这个Text显示。
            if (_is_stereo) {
                left_right_l.setText(R.string.stereo);
                /** 如果_is_stereo，则_include_music_eq_l用于显示“Stereo”，而
                 * _include_music_eq_r隐藏。
                 */
                _include_music_eq_r.setVisibility(View.GONE);
            } else {
                left_right_l.setText(R.string.left);
                left_right_r.setText(R.string.right);
                /** 如果!_is_stereo，则_include_music_eq_r显示。
                 *
                 */
                _include_music_eq_r.setVisibility(View.VISIBLE);
            }//if(_is_stereo){

            Switch switch_music_eq=_include_music_eq_l.findViewById(R.id.switch_music_eq);
            // setChecked may fire onCheckedChanged, but the raised flag stops send_command_onoff
            // from echoing the value back.
            switch_music_eq.setChecked(_is_switch_on);

            init_sub_view(_include_music_eq_l,_global_gain_l,_eq_gain_l);
            // In stereo mode the right panel is hidden, so its widgets are left as they are.
            if (!_is_stereo) {
                init_sub_view(_include_music_eq_r,_global_gain_r,_eq_gain_r);
            }
        }catch(Exception ex){
            Log.e(TAG,ex.getMessage(),ex);
            UIUtils.showDialog(getActivity(),R.string.warning,ex.getMessage());
        }finally {
            _is_showing_option=false;
        }
    }//void show_ui()

    void init_sub_view(View subView, byte global_gain, byte[] eq_gain){
        Log.i(TAG,"init_sub_view");

        // Each row is an included layout with the same child ids, so the lookups are scoped to
        // that row's view.
        for (int i = 0; i < _freq_ids.length; i++) {
            /**
             * init_13_32以包含形式装载，因此其各个变量和include中定义的一致
             */
            View subInclude = subView.findViewById(_freq_ids[i]);
            SeekBar sb = subInclude.findViewById(R.id.seekBar_music_eq);
            EditText editText = subInclude.findViewById(R.id.editTextNumber_music_eq_db);
            if (i == 0){
                sb.setProgress(global_gain+_global_gain_MAX);
                editText.setText(String.valueOf(global_gain));
            } else{
                sb.setProgress(eq_gain[i - 1]+_gain_MAX);
                editText.setText(String.valueOf(eq_gain[i-1]));
            }
        }}

    /**
     * OnClickListener的实现，实现减少、增加按键按下后，发送数值，同时刷新UI
     * @param v
     */
    @Override
    public void onClick(View v) {
        try {
            // 获取rootView的前一级，即include的最父级的view
            View rootView=(View)v.getParent();
            SeekBar sb = rootView.findViewById(R.id.seekBar_music_eq);
            EditText editText = rootView.findViewById(R.id.editTextNumber_music_eq_db);
            _is_showing_option=true;

            int progress_dec=_gain_MAX;
            if(rootView.getId()==R.id.include_overall){
                progress_dec=_global_gain_MAX;
            }

            if(v.getId()==R.id.button_music_eq_decrease){
                int p=sb.getProgress()-1;
                // The overall row at progress 0 (-6 dB) pressing decrease gives p = -1, so nothing
                // changes, but the command below is still sent with the current values.
                if(p>=0) {
                    sb.setProgress(p);
                    editText.setText(String.valueOf(p-progress_dec));
                }
            }else if(v.getId()==R.id.button_music_eq_increase){
                int p=sb.getProgress()+1;
                if(p<=sb.getMax()) {
                    sb.setProgress(p);
                    editText.setText(String.valueOf(p-progress_dec));
                }
            }

            // The flag was raised so that the setProgress callback would not send; it is lowered
            // here so that exactly one explicit command goes out per click.
            _is_showing_option=false;
            if(rootView.getId()==R.id.include_overall){
                send_command_global_gain();
            }else{
                send_command_gain();
            }
        }catch(Exception ex){
            Log.e(TAG,ex.getMessage(),ex);
            UIUtils.showDialog(getActivity(),R.string.warning,ex.getMessage());
        }
    }//public void onClick(View v) {

    /**
     * 开关变化的处理，根据开关设置，发送消息。
     * @param buttonView
     * @param isChecked
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Log.i(TAG,"onCheckedChanged");
        try {
            /** 在功能上，实现开关onoff的功能。仅检测的是_include_music_eq_l中的开关。
             */
            View leftView = (View)buttonView.getParent();
            // The label is only read for logging; the value sent always comes from the left
            // panel's switch.
            String left_right = ((TextView)leftView.findViewById(R.id.textView_music_eq_left_right)).getText().toString();
            Log.d(TAG, "onCheckedChanged.left_right=" + left_right);

            send_command_onoff();
        }catch(Exception ex){
            Log.e(TAG,ex.getMessage(),ex);
            UIUtils.showDialog(getActivity(),R.string.warning,ex.getMessage());
        }
    }


    /**
     * 数值修改后的处理，填入新的数值。如果修改后，填入了超出范围的数字，此处根本就不会收到修改。
     * 这里实现的是填入范围内的数字后，对SeekBar的修改。发送命令在onProgressChanged()
     * 中实现，由SeekBar的修改引起的事件。
     * @param v
     * @param actionId
     * @param event
     * @return
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        Log.i(TAG,"onEditorAction="+event+",keyCode="+actionId);
        try{
            // 获取rootView的前一级，即include的最父级的view
            View rootView=(View)v.getParent();
            SeekBar sb = rootView.findViewById(R.id.seekBar_music_eq);

            int progress_dec=_gain_MAX;
            if(rootView.getId()==R.id.include_overall){
                progress_dec=_global_gain_MAX;
            }

            // Text "-3" in a band row gives progress 9. setProgress then fires onProgressChanged,
            // which sends the command because the flag is down. Empty or non-numeric text throws
            // and is reported in a dialog.
            int p=Integer.parseInt(v.getText().toString())+progress_dec;
            if(v.getId()==R.id.editTextNumber_music_eq_db){
                sb.setProgress(p);
            }
        }catch(Exception ex){
            Log.e(TAG,ex.getMessage(),ex);
            UIUtils.showDialog(getActivity(),R.string.warning,ex.getMessage());
        }
        // Returning false leaves the editor action to the system's default handling.
        return false;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        try{
            // 获取rootView的前一级，即include的最父级的view
            View rootView=(View)seekBar.getParent();
            int progress_dec=_gain_MAX;
            if(rootView.getId()==R.id.include_overall){
                progress_dec=_global_gain_MAX;
            }

            int id=seekBar.getId();
            if(id==R.id.seekBar_music_eq){
                EditText editText=rootView.findViewById(R.id.editTextNumber_music_eq_db);
                // This runs both for user drags and for code-driven setProgress calls; the flag
                // alone decides whether a command is sent. During a drag, every step sends a full
                // gain set.
                editText.setText(String.valueOf(progress-progress_dec));
                if(rootView.getId()==R.id.include_overall){
                    send_command_global_gain();
                }else{
                    send_command_gain();
                }
            }//if(seekBar.getId()==R.id.seekBar_music_eq){
        }catch(Exception ex){
            Log.e(TAG,ex.getMessage(),ex);
            UIUtils.showDialog(getActivity(),R.string.warning,ex.getMessage());
        }
    }//public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }


    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        /**
         * 命令在onProgressChanged()中发送
         */
    }

    void send_command_onoff() throws Exception {
        if(_is_showing_option)
            return;
        Log.i(TAG,"send_command_onoff");
        // The payload is a single byte, 1 when the left switch is checked and 0 otherwise.
        byte onoff=(byte)((((Switch)_include_music_eq_l.findViewById(R.id.switch_music_eq)).isChecked())
            ?1:0);
        AutoConnectSPP.getDevObjSPP().send_HA_DSP_command("Set_DSP_EQ_STANDALONE_ONOFF"
                ,true
                , HA_Commands.DSP_EQ_STANDALONE_ONOFF
                , onoff);
    }//void send_command_onoff()

    void send_command_global_gain() throws Exception{
        if(_is_showing_option)
            return;
        Log.i(TAG,"send_command_global_gain");
        byte[] data=new byte[2];

        View include_l=_include_music_eq_l;
        // 设置全局
        View subInclude=include_l.findViewById(_freq_ids[0]);
        SeekBar sb_l=subInclude.findViewById(R.id.seekBar_music_eq);
        // data[0] is the left global gain and data[1] the right; progress 4 gives -2 dB.
        data[0]=(byte)(sb_l.getProgress()-_global_gain_MAX);
        if(_is_stereo){
            data[1]=data[0];
        }else{
            View include_r=_include_music_eq_r;
            // 设置全局
            subInclude=include_r.findViewById(_freq_ids[0]);
            SeekBar sb_r=subInclude.findViewById(R.id.seekBar_music_eq);
            data[1]=(byte)(sb_r.getProgress()-_global_gain_MAX);
        }

        AutoConnectSPP.getDevObjSPP().send_HA_DSP_command("Set_DSP_EQ_SA_GLOBAL_GAIN"
                ,true
                ,HA_Commands.DSP_EQ_SA_GLOBAL_GAIN
                ,data);
    }//void send_command_global_gain()

    void send_command_gain() throws Exception{
        if(_is_showing_option)
            return;
        Log.i(TAG,"send_command_global_gain");
        // 10段
        byte[] data_l=getGainVal(_include_music_eq_l);
        // In stereo mode the left array is reused, so the 20-byte payload carries the same ten
        // left gains twice.
        byte[] data_r=_is_stereo?data_l:getGainVal(_include_music_eq_r);

        // The left bands are added first and the right bands after them, matching the layout of
        // the reply that init_option reads.
        ArrayList<Byte> arr=new ArrayList<Byte>();
        Utils.append(arr,data_l);
        Utils.append(arr,data_r);
        byte[] data=Utils.toArray(arr);

        AutoConnectSPP.getDevObjSPP().send_HA_DSP_command("Set_DSP_EQ_STANDALONE_GAIN"
                ,true
                ,HA_Commands.DSP_EQ_STANDALONE_GAIN
                ,data);
    }//void send_command_gain()

    byte[] getGainVal(View include){
        byte[] data=new byte[10];

        // Rows 1..10 fill data[0..9], so the overall row at index 0 is skipped.
        for(int i=1;i<_freq_ids.length;i++){
            View subInclude=include.findViewById(_freq_ids[i]);
            SeekBar sb_l=subInclude.findViewById(R.id.seekBar_music_eq);
            // Progress 15 becomes +3 dB and progress 0 becomes -12 dB.
            data[i-1]=(byte)(sb_l.getProgress()-_gain_MAX);
        }

        return data;
    }
}//public class Page1_Music_EQ extends Fragment {
