/*
 * Runs the app's home screen: it shows whether the SPP link is up and the device's name and
 * address, and it enables or hides the buttons that navigate to the device pages. onStart
 * registers the fragment with AutoConnectSPP and starts polling; connection callbacks and device
 * notifications go through updateConnectionInfo, which posts showConnectionInfo to the UI thread.
 * When connected, showConnectionInfo queues initTestMode on a worker thread. initTestMode reads
 * two mode switches from the device into flags on DevObjSPP and asks for another refresh if they
 * changed, so those flags are the state the two threads share. The view references set in
 * onViewCreated must exist before the first refresh in onStart.
 */
package com.melvitix.audiocontrol.func;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.melvitix.audiocontrol.AutoConnectSPP;
import com.melvitix.audiocontrol.DevObjSPP;
import com.melvitix.audiocontrol.INotifyListener;
import com.melvitix.audiocontrol.ISPPConnect;
import com.melvitix.audiocontrol.R;
import com.melvitix.audiocontrol.UIUtils;
import com.melvitix.audiocontrol.Utils;
import com.melvitix.audiocontrol.WorkerUtils;

/**
 * One interface for each role: ISPPConnect delivers connected and disConnected,
 * View.OnClickListener routes every button to onClick, and INotifyListener receives device
 * notifications through onNotify.
 */
public class FirstFragment extends Fragment implements ISPPConnect, View.OnClickListener, INotifyListener {
	static String TAG = "AW_HA";

	/**
	 * Null until onViewCreated assigns them; showConnectionInfo dereferences them inside its try
	 * block, so a call before then is logged and skipped.
	 */
	TextView _textview_connection_status = null;
	TextView _textView_bd_addr_name = null;

	Button _button_Page1_music= null;
	Button _button_Page2_Level= null;
	Button _button_Page3_Specific_Mode_Table= null;
	Button _button_Page4_AFC_Config= null;
	Button _button_Page5_INR_Config= null;
	Button _button_Page6_User_EQ_Swith_and_Table= null;
	Button _button_Page7_Hearing_Test_Speaker_Reference= null;
	Button _button_Page8_Pure_Tone_Generator= null;
	Button _button_Page9_Mix_Mode= null;
	Button _button_Page10_hearing_mp_test_restore= null;
	Button _button_Page0_system_info= null;
	Button _button_Page_main_config= null;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.i(TAG, "-------------------------FirstFragment.onViewCreated()-------------------------");

		_textview_connection_status = view.findViewById(R.id.textview_connection_status);
		_textView_bd_addr_name = view.findViewById(R.id.textView_bd_addr_name);
		// Starts in the disconnected state; the real state is filled in by the refresh in onStart.
		_textview_connection_status.setText(R.string.no_connection);
		_textView_bd_addr_name.setText("");

		_button_Page0_system_info = view.findViewById(R.id.button_Page0_system_info);
		_button_Page_main_config = view.findViewById(R.id.button_Page_main_config);

		_button_Page1_music = view.findViewById(R.id.button_Page1_music_eq);
		_button_Page2_Level = view.findViewById(R.id.button_Page2_Level);
		_button_Page3_Specific_Mode_Table = view.findViewById(R.id.button_Page3_Specific_Mode_Table);
		_button_Page4_AFC_Config = view.findViewById(R.id.button_Page4_AFC_Config);
		_button_Page5_INR_Config = view.findViewById(R.id.button_Page5_INR_Config);
		_button_Page6_User_EQ_Swith_and_Table = view.findViewById(R.id.button_Page6_User_EQ_Swith_and_Table);
		_button_Page7_Hearing_Test_Speaker_Reference = view.findViewById(R.id.button_Page7_Hearing_Test_Speaker_Reference);
		_button_Page8_Pure_Tone_Generator = view.findViewById(R.id.button_Page8_Pure_Tone_Generator);
		_button_Page9_Mix_Mode = view.findViewById(R.id.button_Page9_Mix_Mode);
		_button_Page10_hearing_mp_test_restore = view.findViewById(R.id.button_Page10_hearing_mp_test_restore);

		// All twelve buttons share this fragment's onClick, which tells them apart by view id.
		_button_Page0_system_info.setOnClickListener(this);
		_button_Page_main_config.setOnClickListener(this);
		_button_Page1_music.setOnClickListener(this);
		_button_Page2_Level.setOnClickListener(this);
		_button_Page3_Specific_Mode_Table.setOnClickListener(this);
		_button_Page4_AFC_Config.setOnClickListener(this);
		_button_Page5_INR_Config.setOnClickListener(this);
		_button_Page6_User_EQ_Swith_and_Table.setOnClickListener(this);
		_button_Page7_Hearing_Test_Speaker_Reference.setOnClickListener(this);
		_button_Page8_Pure_Tone_Generator.setOnClickListener(this);
		_button_Page9_Mix_Mode.setOnClickListener(this);
		_button_Page10_hearing_mp_test_restore.setOnClickListener(this);

		// isRelease is initialized to true, so each of these eleven buttons gets GONE and only the
		// main config button, which is not touched here, keeps its layout visibility; with
		// isRelease false all twelve show. The value is read only here, so changing it later has
		// no effect on an existing view.
		int VISIBILITY = isRelease ? View.GONE : View.VISIBLE;
		_button_Page0_system_info.setVisibility(VISIBILITY);
		_button_Page1_music.setVisibility(VISIBILITY);
		_button_Page2_Level.setVisibility(VISIBILITY);
		_button_Page3_Specific_Mode_Table.setVisibility(VISIBILITY);
		_button_Page4_AFC_Config.setVisibility(VISIBILITY);
		_button_Page5_INR_Config.setVisibility(VISIBILITY);
		_button_Page6_User_EQ_Swith_and_Table.setVisibility(VISIBILITY);
		_button_Page7_Hearing_Test_Speaker_Reference.setVisibility(VISIBILITY);
		_button_Page8_Pure_Tone_Generator.setVisibility(VISIBILITY);

		_button_Page9_Mix_Mode.setVisibility(VISIBILITY);
		_button_Page10_hearing_mp_test_restore.setVisibility(VISIBILITY);

		// getActivity can be null if the fragment is detached; otherwise the title is reset and
		// the up arrow is turned off for this screen.
		Activity activity = getActivity();
		if(activity!=null){
			activity.setTitle(R.string.app_name);
			UIUtils.setDisplayHomeAsUpEnabled(activity,false);
		}
	}

	@Override
	public void onClick(View v) {
		// Ids that match no branch do nothing. Navigation errors, such as the
		// IllegalArgumentException NavController throws when an action is not valid from the
		// current destination, are logged instead of crashing.
		try {
			Log.i(TAG,"onClick="+v.getId());
			// The page numbers in button ids and action ids do not line up: button_Page2_Level
			// goes to action_FirstFragment_to_page1_Level, and button_Page0_system_info goes to
			// page11. Match branches by the full ids.
			if(v.getId()==R.id.button_Page2_Level){
				NavHostFragment.findNavController(FirstFragment.this).navigate(R.id.action_FirstFragment_to_page1_Level);
			}else if(v.getId()==R.id.button_Page1_music_eq){
				NavHostFragment.findNavController(FirstFragment.this).navigate(R.id.action_FirstFragment_to_page1_Music_EQ);
			}else if(v.getId()==R.id.button_Page3_Specific_Mode_Table){
				NavHostFragment.findNavController(FirstFragment.this).navigate(R.id.action_FirstFragment_to_page3_Specific_Mode_Table);
			}else if(v.getId()==R.id.button_Page4_AFC_Config){
				NavHostFragment.findNavController(FirstFragment.this).navigate(R.id.action_FirstFragment_to_page4_AFC_Config);
			}else if(v.getId()==R.id.button_Page5_INR_Config){
				NavHostFragment.findNavController(FirstFragment.this).navigate(R.id.action_FirstFragment_to_page5_INR_Config);
			}else if(v.getId()==R.id.button_Page6_User_EQ_Swith_and_Table){
				NavHostFragment.findNavController(FirstFragment.this).navigate(R.id.action_FirstFragment_to_page6_User_EQ_Swith_and_Table);
			}else if(v.getId()==R.id.button_Page7_Hearing_Test_Speaker_Reference){
				NavHostFragment.findNavController(FirstFragment.this).navigate(R.id.action_FirstFragment_to_page7_Hearing_Test_Speaker_Reference);
			}else if(v.getId()==R.id.button_Page8_Pure_Tone_Generator){
				NavHostFragment.findNavController(FirstFragment.this).navigate(R.id.action_FirstFragment_to_page8_Pure_Tone_Generator);
			}
			else if(v.getId()==R.id.button_Page9_Mix_Mode){
				NavHostFragment.findNavController(FirstFragment.this).navigate(R.id.action_FirstFragment_to_page9_Mix_Mode);
			}else if(v.getId()==R.id.button_Page10_hearing_mp_test_restore){
				NavHostFragment.findNavController(FirstFragment.this).navigate(R.id.action_FirstFragment_to_page10_HearingTuning_MPTest_Restore);
			}else if(v.getId()==R.id.button_Page0_system_info){
				NavHostFragment.findNavController(FirstFragment.this).navigate(R.id.action_FirstFragment_to_page11_System_info);
			}else if(v.getId()==R.id.button_Page_main_config){
				NavHostFragment.findNavController(FirstFragment.this).navigate(R.id.action_FirstFragment_to_main_config);
			}
		}catch (Exception e){
			Log.e(TAG,e.getMessage(),e);
		}
	}

	@Override
	public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

		Log.i(TAG, "-------------------------FirstFragment.onCreateView()-------------------------");
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_first, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i(TAG, "-------------------------FirstFragment.onCreate()-------------------------");

	}


	@Override
	public void onStart() {
		super.onStart();
		Log.i(TAG, "-------------------------FirstFragment.onStart()-------------------------");
		try {
			// The listener is set before polling starts, so a connection found by the first check
			// is reported to this fragment.
			AutoConnectSPP.getDefault().setISPPConnect(this);
			AutoConnectSPP.getDefault().startChecking();
			// Draws the current state right away instead of waiting for a callback. Since onResume
			// follows onStart, a normal start refreshes twice.
			showConnectionInfo();
		}catch (Exception e){
			Log.e(TAG,e.getMessage(),e);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "-------------------------FirstFragment.onResume()-------------------------");
		// Also picks up a link or mode change that happened while another page was on top, since
		// refreshes posted then were dropped.
		showConnectionInfo();
	}

	/**
	 * Posts the refresh to the UI thread so it can be called from connection and notify callbacks.
	 * After detach, getActivity() is null and the refresh is dropped. While another page is shown
	 * it is dropped too, so that page stays the notify listener; onResume refreshes on return.
	 */
	public void updateConnectionInfo(){
		Activity activity = getActivity();
		if(activity==null){
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(isResumed()) showConnectionInfo();
			}
		});
	}

	/**
	 * While connected, each call re-registers this fragment as the notify listener and sends both
	 * mode queries on the WorkerUtils thread. That means device traffic on every start, resume and
	 * mode notification. Any exception is logged and leaves the buttons as they were.
	 */
	void showConnectionInfo(){
		try {
			boolean isConnect = AutoConnectSPP.isConnected();
			if(isConnect){
				// Name and address are joined with CRLF so they show on two lines of the same
				// TextView.
				String s = AutoConnectSPP.getDevObjSPP().getDevice().getName()
						+ "\r\n" + AutoConnectSPP.getDevObjSPP().getDevice().getAddress();

				_textView_bd_addr_name.setText(s);
				_textview_connection_status.setText(R.string.connected);

				AutoConnectSPP.getDevObjSPP().setINotifyListener(this);
				// The flags this call sets are read by a later refresh, not by the button check
				// below, which still uses the values from before.
				WorkerUtils.submitSingleSubThread(this::initTestMode);
				// getDutInfo has an empty body, so this call does nothing.
				getDutInfo();

				Log.i(TAG,"showConnectionInfo="+s);

			}else{

				_textView_bd_addr_name.setText("");
				_textview_connection_status.setText(R.string.no_connection);

				Log.i(TAG,"showConnectionInfo_no_info");

			}

			// Every button first follows the link state; the mode check below can only turn some
			// of them off, never on.
			_button_Page1_music.setEnabled(isConnect);
			_button_Page2_Level.setEnabled(isConnect);
			_button_Page3_Specific_Mode_Table.setEnabled(isConnect);
			_button_Page4_AFC_Config.setEnabled(isConnect);
			_button_Page5_INR_Config.setEnabled(isConnect);
			_button_Page6_User_EQ_Swith_and_Table.setEnabled(isConnect);
			_button_Page7_Hearing_Test_Speaker_Reference.setEnabled(isConnect);
			_button_Page8_Pure_Tone_Generator.setEnabled(isConnect);
			_button_Page9_Mix_Mode.setEnabled(isConnect);
			_button_Page10_hearing_mp_test_restore.setEnabled(isConnect);
			_button_Page0_system_info.setEnabled(isConnect);
			_button_Page_main_config.setEnabled(isConnect);

			if(isConnect){
				// The MP test part uses only the left flag. Example: with hearing tuning on for
				// the right side only, Music EQ, Specific Mode Table, AFC, INR, Hearing Test
				// Speaker Reference and Mix Mode are disabled, while Level, User EQ, Pure Tone,
				// restore, system info and main config stay enabled.
				boolean isHAHearTuningModeON = AutoConnectSPP.getDevObjSPP().IS_HA_HEARINGTUNINGMODE_L_ON
						|| AutoConnectSPP.getDevObjSPP().IS_HA_HEARINGTUNINGMODE_R_ON
						|| AutoConnectSPP.getDevObjSPP().IS_HA_MPTESTMODE_L_ON;

				if(isHAHearTuningModeON){
					_button_Page1_music.setEnabled(false);
					_button_Page3_Specific_Mode_Table.setEnabled(false);
					_button_Page4_AFC_Config.setEnabled(false);
					_button_Page5_INR_Config.setEnabled(false);
					_button_Page7_Hearing_Test_Speaker_Reference.setEnabled(false);
					_button_Page9_Mix_Mode.setEnabled(false);
				}

			}

		}catch (Exception e){
			Log.e(TAG,e.getMessage(),e);
		}
    }

	/**
	 * Read once in onViewCreated: true hides eleven of the twelve buttons, false shows them all.
	 */
	boolean isRelease = true;

	void getDutInfo(){
	}

	/**
	 * Reads both mode switches into the DevObjSPP flags that showConnectionInfo checks, and has the
	 * page shown again when they change. Each query has its own try block, so one failing does not
	 * skip the other. A failed query leaves its flag at the previous value.
	 */
	void initTestMode(){
		// wasOn is read before either query, so the comparison at the end catches a change made by
		// these two queries.
		try {
			DevObjSPP devObjSPP = AutoConnectSPP.getDevObjSPP();
			boolean wasOn = devObjSPP.isHearTuningMPTestON();
			try {
				byte cmd = HA_Commands.SetGet_HA_HEARINGTUNINGMODE_SWITCH;
				byte[] buffer = devObjSPP.send_HA_HA_command("Get_HA_HEARINGTUNINGMODE_SWITCH", false, cmd);
				Log.i(TAG, "Get_HA_HEARINGTUNINGMODE_SWITCH=" + Utils.toHexString(buffer, -1));
				// Reply layout used here: byte 3 is a result code where 0 means success, and byte
				// 4 carries the switch value. A null reply or one shorter than five bytes throws
				// inside this try, which is caught and leaves the flags unchanged.
				if (buffer[3] != 0)
					throw new Exception("Get_HA_HEARINGTUNINGMODE_SWITCH, Result Code Fail=0x" + String.format("%02x", buffer[3]));
				// Bit 0 is the left side and bit 1 the right. Example: byte 4 = 3 sets both true,
				// 2 sets only the right, and 0 clears both.
				devObjSPP.IS_HA_HEARINGTUNINGMODE_L_ON = (buffer[4] & 1) > 0;
				devObjSPP.IS_HA_HEARINGTUNINGMODE_R_ON = (buffer[4] & 2) > 0;
			}catch (Exception e1){
				Log.e(TAG,e1.getMessage());
			}

			try {
				byte cmd = HA_Commands.SetGet_HA_MPTESTMODE_SWITCH;
				byte[] buffer = devObjSPP.send_HA_HA_command("Get_HA_MPTESTMODE_SWITCH", false, cmd);
				Log.i(TAG, "Get_HA_MPTESTMODE_SWITCH=" + Utils.toHexString(buffer, -1));
				if (buffer[3] != 0)
					throw new Exception("Get_HA_MPTESTMODE_SWITCH, Result Code Fail=0x" + String.format("%02x", buffer[3]));
				// Unlike the bitmask above, this flag is true only when byte 4 equals exactly 3; a
				// value of 1 or 2 makes it false.
				devObjSPP.IS_HA_MPTESTMODE_L_ON = (buffer[4] == 3);
			}catch (Exception e1){
				Log.e(TAG,e1.getMessage());
			}

			Log.i(TAG,"IS_HA_HEARINGTUNINGMODE_L_ON="+devObjSPP.IS_HA_HEARINGTUNINGMODE_L_ON);
			Log.i(TAG,"IS_HA_HEARINGTUNINGMODE_R_ON="+devObjSPP.IS_HA_HEARINGTUNINGMODE_R_ON);
			Log.i(TAG,"IS_HA_MPTESTMODE_L_ON="+devObjSPP.IS_HA_MPTESTMODE_L_ON);
			// The refresh must stay conditional: showConnectionInfo queues initTestMode again, so
			// an unconditional call would send the two queries over and over while connected.
			if(wasOn != devObjSPP.isHearTuningMPTestON()) updateConnectionInfo();
		}catch(Exception e){
			Log.e(TAG,e.getMessage(),e);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i(TAG, "-------------------------FirstFragment.onPause()-------------------------");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i(TAG, "-------------------------FirstFragment.onStop()-------------------------");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.i(TAG, "-------------------------FirstFragment.onDestroyView()-------------------------");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "-------------------------FirstFragment.onDestroy()-------------------------");
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.i(TAG, "-------------------------FirstFragment.onAttach()-------------------------");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.i(TAG, "-------------------------FirstFragment.onDetach()-------------------------");
	}

	@Override
	public void connected() {
		Log.i(TAG,"-------------------------FirstFragment.connected()-------------------------");
		// Goes through updateConnectionInfo, which posts to the UI thread, so the views are
		// touched there whichever thread AutoConnectSPP calls from.
		updateConnectionInfo();
	}

	@Override
	public void disConnected() {
		Log.i(TAG,"-------------------------FirstFragment.disConnected()-------------------------");
		updateConnectionInfo();
		// While this page is attached, polling goes on, so a link that another page closed comes
		// back. After MainActivity ends, getActivity() is null and polling stays stopped.
		if(getActivity()!=null) AutoConnectSPP.getDefault().startChecking();
	}

	@Override
	public void onNotify(byte[] buffer) {
		try {
			// Every notification is first handed to DevObjSPP, whatever its content, before the
			// filter below decides on a refresh.
			AutoConnectSPP.getDevObjSPP().isHearTuningMPTestON(buffer);

			// Only a buffer of at least three bytes whose byte 1 is 17 or 18, the two mode switch
			// codes, triggers a refresh. For example, byte 1 = 17 refreshes and byte 1 = 5 does
			// not.
			if(buffer!=null&&buffer.length>=3&&(buffer[1]== HA_Commands.SetGet_HA_HEARINGTUNINGMODE_SWITCH||buffer[1]==HA_Commands.SetGet_HA_MPTESTMODE_SWITCH)){
				updateConnectionInfo();
			}
		}catch (Exception e){
			Log.e(TAG,e.getMessage(),e);
			UIUtils.showDialog(getActivity(),R.string.warning,e.getMessage());
		}
	}
}
