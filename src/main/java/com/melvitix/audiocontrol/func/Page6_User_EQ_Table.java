/*
 * A fragment that loads, shows and writes back a left and right table of 18 signed values, plus a
 * two-bit left/right enable switch, through the shared DevObjSPP connection. onViewCreated binds
 * 36 number fields, hides column 17, adds "dB" labels and a -32..32 input filter, then calls
 * init_option. init_option runs two blocking get commands on a worker thread, which fills _eq_l,
 * _eq_r and the switch flags and posts show_option to the UI thread. Pressing apply calls
 * send_command, which packs the switch bits and all 36 field values into two set commands.
 * _is_showing_option starts true and turns false only after show_option runs, so apply does
 * nothing until the first load has been shown.
 */
package com.melvitix.audiocontrol.func;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.fragment.NavHostFragment;

import com.melvitix.audiocontrol.AutoConnectSPP;
import com.melvitix.audiocontrol.DevObjSPP;
import com.melvitix.audiocontrol.INotifyListener;
import com.melvitix.audiocontrol.InputFilterMinMax;
import com.melvitix.audiocontrol.R;
import com.melvitix.audiocontrol.UIUtils;
import com.melvitix.audiocontrol.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Page6_User_EQ_Table extends Fragment implements View.OnClickListener, INotifyListener {
    static String TAG="AW_HA";

    Button _button_apply;
    CheckBox _checkBox_User_EQ_Switch_L, _checkBox_User_EQ_Switch_R;
    /**
     * Index i in each field array lines up with the same index in _eq_l or _eq_r and with byte i
     * of its half of the table body.
     */
    EditText[] _editTextNumberSigned_eq_l = new EditText[18];
    EditText[] _editTextNumberSigned_eq_r = new EditText[18];

    /**
     * These hold the device bytes as sign-extended ints, so a received 0xF0 is stored as -16 and
     * shown as "-16".
     */
    int[] _eq_l = new int[18];
    int[] _eq_r = new int[18];
    boolean _User_EQ_Switch_L = false;
    boolean _User_EQ_Switch_R = false;
    /**
     * This starts true, so send_command returns at once until show_option's finally has cleared it
     * at least once.
     */
    boolean _is_showing_option = true;

    DevObjSPP _dev;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "-------------------------Page6_User_EQ_Table.onCreate()-------------------------");
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        Log.i(TAG, "-------------------------Page6_User_EQ_Table.onCreateView()-------------------------");
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_page6_user_eq_table, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.i(TAG, "-------------------------Page6_User_EQ_Table.onViewCreated()-------------------------");

        try {
            //*********************************************************
            _button_apply = view.findViewById(R.id.button_apply);

            _checkBox_User_EQ_Switch_L = view.findViewById(R.id.checkBox_User_EQ_Switch_L);
            _checkBox_User_EQ_Switch_R = view.findViewById(R.id.checkBox_User_EQ_Switch_R);

            _editTextNumberSigned_eq_l[0] = view.findViewById(R.id.editTextNumberSigned_eq_l_0);
            _editTextNumberSigned_eq_l[1] = view.findViewById(R.id.editTextNumberSigned_eq_l_1);
            _editTextNumberSigned_eq_l[2] = view.findViewById(R.id.editTextNumberSigned_eq_l_2);
            _editTextNumberSigned_eq_l[3] = view.findViewById(R.id.editTextNumberSigned_eq_l_3);
            _editTextNumberSigned_eq_l[4] = view.findViewById(R.id.editTextNumberSigned_eq_l_4);
            _editTextNumberSigned_eq_l[5] = view.findViewById(R.id.editTextNumberSigned_eq_l_5);
            _editTextNumberSigned_eq_l[6] = view.findViewById(R.id.editTextNumberSigned_eq_l_6);
            _editTextNumberSigned_eq_l[7] = view.findViewById(R.id.editTextNumberSigned_eq_l_7);
            _editTextNumberSigned_eq_l[8] = view.findViewById(R.id.editTextNumberSigned_eq_l_8);
            _editTextNumberSigned_eq_l[9] = view.findViewById(R.id.editTextNumberSigned_eq_l_9);
            _editTextNumberSigned_eq_l[10] = view.findViewById(R.id.editTextNumberSigned_eq_l_10);
            _editTextNumberSigned_eq_l[11] = view.findViewById(R.id.editTextNumberSigned_eq_l_11);
            _editTextNumberSigned_eq_l[12] = view.findViewById(R.id.editTextNumberSigned_eq_l_12);
            _editTextNumberSigned_eq_l[13] = view.findViewById(R.id.editTextNumberSigned_eq_l_13);
            _editTextNumberSigned_eq_l[14] = view.findViewById(R.id.editTextNumberSigned_eq_l_14);
            _editTextNumberSigned_eq_l[15] = view.findViewById(R.id.editTextNumberSigned_eq_l_15);
            _editTextNumberSigned_eq_l[16] = view.findViewById(R.id.editTextNumberSigned_eq_l_16);
            _editTextNumberSigned_eq_l[17] = view.findViewById(R.id.editTextNumberSigned_eq_l_17);

            _editTextNumberSigned_eq_r[0] = view.findViewById(R.id.editTextNumberSigned_eq_r_0);
            _editTextNumberSigned_eq_r[1] = view.findViewById(R.id.editTextNumberSigned_eq_r_1);
            _editTextNumberSigned_eq_r[2] = view.findViewById(R.id.editTextNumberSigned_eq_r_2);
            _editTextNumberSigned_eq_r[3] = view.findViewById(R.id.editTextNumberSigned_eq_r_3);
            _editTextNumberSigned_eq_r[4] = view.findViewById(R.id.editTextNumberSigned_eq_r_4);
            _editTextNumberSigned_eq_r[5] = view.findViewById(R.id.editTextNumberSigned_eq_r_5);
            _editTextNumberSigned_eq_r[6] = view.findViewById(R.id.editTextNumberSigned_eq_r_6);
            _editTextNumberSigned_eq_r[7] = view.findViewById(R.id.editTextNumberSigned_eq_r_7);
            _editTextNumberSigned_eq_r[8] = view.findViewById(R.id.editTextNumberSigned_eq_r_8);
            _editTextNumberSigned_eq_r[9] = view.findViewById(R.id.editTextNumberSigned_eq_r_9);
            _editTextNumberSigned_eq_r[10] = view.findViewById(R.id.editTextNumberSigned_eq_r_10);
            _editTextNumberSigned_eq_r[11] = view.findViewById(R.id.editTextNumberSigned_eq_r_11);
            _editTextNumberSigned_eq_r[12] = view.findViewById(R.id.editTextNumberSigned_eq_r_12);
            _editTextNumberSigned_eq_r[13] = view.findViewById(R.id.editTextNumberSigned_eq_r_13);
            _editTextNumberSigned_eq_r[14] = view.findViewById(R.id.editTextNumberSigned_eq_r_14);
            _editTextNumberSigned_eq_r[15] = view.findViewById(R.id.editTextNumberSigned_eq_r_15);
            _editTextNumberSigned_eq_r[16] = view.findViewById(R.id.editTextNumberSigned_eq_r_16);
            _editTextNumberSigned_eq_r[17] = view.findViewById(R.id.editTextNumberSigned_eq_r_17);


            // Column 17 is hidden, but it is still filled by show_option and still sent by
            // send_command, so the device's value for it goes back unchanged unless the code edits
            // it.
            view.findViewById(R.id.textView_eq_17).setVisibility(View.INVISIBLE);
            _editTextNumberSigned_eq_l[17].setVisibility(View.INVISIBLE);
            _editTextNumberSigned_eq_r[17].setVisibility(View.INVISIBLE);


            // Left fields come first, then right fields, so the list holds 36 entries in the same
            // order as the body built by send_command.
            List<EditText> list=new ArrayList<EditText>();
            Collections.addAll(list, _editTextNumberSigned_eq_l);
            Collections.addAll(list, _editTextNumberSigned_eq_r);
            // This must run after the column-17 fields are hidden, because insert_dB_text labels
            // only visible fields, giving 34 labels rather than 36.
            insert_dB_text(view, list);


            InputFilter[] filters = new InputFilter[1];
            // One filter array is shared by all 36 fields; setFilters replaces any filters
            // declared in the layout.
            filters[0] = new InputFilterMinMax(-32, 32);
            for(EditText et : list){
                et.setFilters(filters);
            }

            //*********************************************************
            // get the bluetooth object
            _dev = AutoConnectSPP.getDevObjSPP();
            // Registering here routes every device notification to onNotify while this page is
            // active.
            _dev.setINotifyListener(this);

            //*********************************************************
            Activity activity=getActivity();

            if(activity!=null) {
                activity.setTitle(R.string.page6_user_eq_Table);
                UIUtils.setDisplayHomeAsUpEnabled(activity, true);
            }

            //*********************************************************************
            init_option();

            //*********************************************************************
            _button_apply.setOnClickListener(this);
        } catch ( Exception e) {
            // Any failure while binding views aborts the rest of setup, so the apply listener may
            // never be attached; the message is also shown in a warning dialog.
            Log.e(TAG, e.getMessage(), e);

            UIUtils.showDialog( getActivity(), R.string.warning, e.getMessage());
        }
    }

    public void disConnected(){
        try{
            Log.i(TAG, "Page6_User_EQ_Table_disConnected");
            // This returns to the first page through the navigation action; if navigation throws,
            // for example when the fragment is no longer attached, the error is only logged.
            NavHostFragment.findNavController(Page6_User_EQ_Table.this).navigate(R.id.action_page6_User_EQ_Swith_and_Table_to_FirstFragment);


        } catch ( Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onNotify(byte[] responseData){
        // Each notification payload is passed unchanged to the device object, and the result is
        // discarded.
        _dev.isHearTuningMPTestON( responseData);
    }

    /**
     * For each visible field, this adds a "dB" TextView to the ConstraintLayout. The label's start
     * is pinned to the field's end, and its top is pinned to the field's top with a 16 margin.
     */
    void insert_dB_text(View view, List<EditText> list){
        ConstraintLayout cl=view.findViewById(R.id.cl_user_eq_table);
        FragmentActivity context=getActivity();

        for(int i=0;i<list.size();++i){
            EditText et=list.get(i);

            if( et.getVisibility()==View.VISIBLE ){
                TextView tv=new TextView(context);
                tv.setId(View.generateViewId());
                tv.setText("dB");

                // The view is added before the clone, so the cloned ConstraintSet already contains
                // the new id; applyTo then writes the two new connections back to the layout.
                cl.addView(tv);

                ConstraintSet constraintSet=new ConstraintSet();
                constraintSet.clone(cl);

                constraintSet.connect( tv.getId(), ConstraintSet.START, et.getId(), ConstraintSet.END, 0);
                constraintSet.connect( tv.getId(), ConstraintSet.TOP, et.getId(), ConstraintSet.TOP, 16);

                constraintSet.applyTo(cl);
            }

        }
    }

    /**
     * The apply button is disabled before the worker starts, so that no set commands go out while
     * the get commands are still pending. If the thread cannot be started, the button is enabled
     * again at once.
     */
    void init_option() {
        try{
            enableBtn (false);
            Thread thread = new Thread(new Runnable(){
                public void run() {
                    try {
                        init_option_ing();  // blocking method
                    } catch ( Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            });
            thread.start();
        } catch ( Exception e) {
            Log.e(TAG, e.getMessage(), e);
            enableBtn(true);

            UIUtils.showDialog( getActivity(), R.string.warning, e.getMessage());
        }
    }

    /**
     * This runs on the worker thread. The parsed values are handed to the UI thread through
     * runOnUiThread, because views may only be touched there.
     */
    void init_option_ing(){
        try{

            //************************************************************************************
            byte[] responseData = _dev.send_HA_HA_command( "Get_User_EQ_Table", false, HA_Commands.SetGet_User_EQ_Table);

            Log.i(TAG, "Get_User_EQ_Table=" + Utils.toHexString(responseData, -1));
            Log.i(TAG, "Get_User_EQ_Table_length=" + responseData.length);

            // The reply must hold at least 40 bytes: 4 leading bytes, then 18 left values, then 18
            // right values. A shorter reply ends in the warning dialog.
            if( responseData.length < 4+18+18) {
                throw new Exception("Response Data Error");
            }

            //signed
            StringBuilder sb=new StringBuilder();
            sb.append("_eq_l=");
            for(int i=0;i<_eq_l.length;++i){
                // Left value i is read from byte 4+i, so the left values cover bytes 4 to 21.
                _eq_l[i] = responseData[4+i];
                sb.append( _eq_l[i] );
                sb.append(",");
            }

            //signed
            StringBuilder sb2=new StringBuilder();
            sb2.append("_eq_r=");
            for(int i=0;i<_eq_r.length;++i){
                // 4+16+2+i equals 22+i, so right value 0 is byte 22 and right value 17 is byte 39,
                // the last index allowed by the length check.
                _eq_r[i] = responseData[4+ 16+2+i];
                sb2.append( _eq_r[i] );
                sb2.append(",");
            }

            Log.i(TAG, sb.toString());
            Log.i(TAG, sb2.toString());

            //************************************************************************************
            responseData = _dev.send_HA_HA_command( "Get_User_EQ_Switch", false, HA_Commands.SetGet_User_EQ_Switch);
            // Bit 0 of byte 4 is the left switch and bit 1 is the right switch; a value of 3 turns
            // both on, and 2 turns on only the right one.
            _User_EQ_Switch_L = (responseData[4]&1)>0;
            _User_EQ_Switch_R = (responseData[4]&2)>0;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    show_option();
                }
            });
        } catch ( Exception e) {
            Log.e(TAG, e.getMessage(), e);

            String message=   e.getMessage();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UIUtils.showDialog( getActivity(), R.string.warning, message);
                }
            });
        } finally {
            // The finally block is posted after show_option or the error dialog, and the UI thread
            // runs posted tasks in order, so the button is re-enabled only after the fields have
            // been filled.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //allow to click each button again
                    enableBtn( true);
                }
            });
        }
    }

    void show_option(){
        try{
            // The worker thread may finish after the fragment has left its activity; returning
            // here leaves the fields untouched.
            if( getActivity()==null ) return;   // fragment has been destroyed

            // While the fields are being filled, send_command ignores apply clicks. The finally
            // block clears the flag even when filling fails.
            _is_showing_option=true;

            for(int i=0;i<_eq_l.length;++i){
                _editTextNumberSigned_eq_l[i].setText( String.valueOf(_eq_l[i]) );
            }

            for(int i=0;i<_eq_r.length;++i){
                _editTextNumberSigned_eq_r[i].setText( String.valueOf(_eq_r[i]) );
            }

            _checkBox_User_EQ_Switch_L.setChecked( _User_EQ_Switch_L );
            _checkBox_User_EQ_Switch_R.setChecked( _User_EQ_Switch_R );
        } catch ( Exception e) {
            Log.e(TAG, e.getMessage(), e);

            enableBtn( true );
            UIUtils.showDialog( getActivity(), R.string.warning, e.getMessage());
        } finally {
            _is_showing_option=false;
        }
    }

    /**
     * The same flag also goes to UIUtils.showProgressBar, so the progress display changes along
     * with the button.
     */
    void enableBtn(boolean b){
        _button_apply.setEnabled( b );

        UIUtils.showProgressBar( getActivity(), b );
    }

    @Override
    public void onClick(View v) {
        if( v.getId()== R.id.button_apply) {
            try{
                // Any exception from send_command, including a number-parsing failure, is shown in
                // a warning dialog instead of being thrown further.
                send_command();
            } catch(Exception exception) {
                UIUtils.showDialog( getActivity(), R.string.warning, exception.getMessage());
            }
        }
    }

    void send_command() throws Exception {
        if( _is_showing_option ) return;

        //***********************************************************
        int User_EQ_Switch=0;
        if( _checkBox_User_EQ_Switch_L.isChecked()){
            User_EQ_Switch|=1;
        }

        if( _checkBox_User_EQ_Switch_R.isChecked()){
            User_EQ_Switch|=2;
        }

        byte[] body=new byte[1];
        body[0]=(byte) User_EQ_Switch;

        // The switch command is sent before the table is built. If a field later fails to parse,
        // the new switch state has already been sent, but the table has not.
        AutoConnectSPP.getDevObjSPP().send_HA_HA_command( "Set_User_EQ_Switch", true, HA_Commands.SetGet_User_EQ_Switch, body);

        //***********************************************************
        body=new byte[int_size_eq_l+int_size_eq_r];
        for(int i=0;i<int_size_eq_l;++i){
            String str=_editTextNumberSigned_eq_l[i].getText().toString();
            // An empty field or a non-number makes Byte.parseByte throw a NumberFormatException,
            // which onClick shows in a warning dialog. Text such as "-5" becomes the byte 0xFB.
            body[i]=Byte.parseByte(str);
        }

        for(int i=0;i<int_size_eq_r;++i){
            String str=_editTextNumberSigned_eq_r[i].getText().toString();
            body[int_size_eq_l+i]=Byte.parseByte(str);
        }

        AutoConnectSPP.getDevObjSPP().send_HA_HA_command( "Set_User_EQ_Table", true, HA_Commands.SetGet_User_EQ_Table, body);
    }

    /**
     * These sizes set the body layout and the loop bounds in send_command, so they must not exceed
     * the 18-entry field arrays.
     */
    static final int int_size_eq_l = 18;
    static final int int_size_eq_r = 18;

}
