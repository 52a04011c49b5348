/*
 * Shows a two-channel pure tone screen and keeps it in step with the connected device over the SPP
 * link. The left and right panels are the same included layout with the same child ids. Each has
 * an on/off switch, a frequency seek bar with an edit box and preset buttons, and a level seek bar
 * with an edit box and preset buttons. On view creation the current settings are read with a Get
 * command and loaded into the widgets. After that, any switch, seek bar or edit change goes
 * through send_command, which packs both sides into one Set payload, while device notifications
 * only refresh the switches.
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
import com.melvitix.audiocontrol.BitConverter;
import com.melvitix.audiocontrol.DevObjSPP;
import com.melvitix.audiocontrol.INotifyListener;
import com.melvitix.audiocontrol.InputFilterMinMax;
import com.melvitix.audiocontrol.R;
import com.melvitix.audiocontrol.UIUtils;
import com.melvitix.audiocontrol.Utils;

/**
 * Acts as the listener for every widget and for device notifications. Each widget callback first
 * finds its side by comparing the view's parent id with the left panel's id.
 */
public class Page8_Pure_Tone_Generator extends Fragment implements INotifyListener, EditText.OnEditorActionListener, 
		Switch.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener {
	static String TAG = "AW_HA_2";
	/**
	 * Device handle taken from AutoConnectSPP in onViewCreated, where this fragment is also
	 * registered as its notify listener.
	 */
	DevObjSPP _dev;
	/**
	 * While true, send_command returns at once. It is set around init_option and show_switch so
	 * that setChecked and setProgress calls made by code, which fire the same listeners as user
	 * input, are not sent back to the device.
	 */
	boolean _is_showing_option = false;

	/**
	 * Switch states decoded in onNotify and applied later by show_switch on the UI thread.
	 */
	boolean _is_switch_l_on, _is_switch_r_on;

	/**
	 * Offset between a dB value and level seek bar progress: progress = dB + 128, so -128 dB is
	 * progress 0 and 0 dB is 128; for example, -12 dB is progress 116.
	 */
	int _dB_max = 128;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.i(TAG, "-------------------------Page8_Pure_Tone_Generator.onViewCreated()-------------------------");
		
		try {
			Activity activity = getActivity();
			if (activity != null) {
				activity.setTitle(R.string.page8_pure_tone_generator);
				UIUtils.setDisplayHomeAsUpEnabled(activity, true);				
			}
			
			_dev = AutoConnectSPP.getDevObjSPP();
			_dev.setINotifyListener(this);

			// init_ui must run before init_option, because init_option writes into the widgets
			// that init_ui looks up.
			init_ui(view);
			init_option();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			UIUtils.showDialog(getActivity(), R.string.warning, e.getMessage());
		}
	}

	@Override
	public void onClick(View v) {
		try {
			Log.i(TAG, "onClick=" + v.getId());
			SeekBar seekBar_freq;
			SeekBar seekBar_dbfs;
			// Both panels use the same button ids, so the parent's id decides which side's seek
			// bars to drive.
			if (((View)v.getParent()).getId() == _subLayout_left.getId()) {
				seekBar_freq = _seekBar_freq_l;
				seekBar_dbfs = _seekBar_db_l;
			} else {
				seekBar_freq = _seekBar_freq_r;
				seekBar_dbfs = _seekBar_db_r;
			}
			// Preset buttons only move the seek bar; onProgressChanged then rewrites the edit box
			// and sends the command.
			if (v.getId() == R.id.button_freq_125) {
				seekBar_freq.setProgress(125);				
			} else if (v.getId() == R.id.button_freq_250) {
				seekBar_freq.setProgress(250);				
			} else if (v.getId() == R.id.button_freq_500) {
				seekBar_freq.setProgress(500);				
			} else if (v.getId() == R.id.button_freq_1k) {
				seekBar_freq.setProgress(1000);				
			} else if (v.getId() == R.id.button_freq_2k) {
				seekBar_freq.setProgress(2000);				
			} else if (v.getId() == R.id.button_freq_4k) {
				seekBar_freq.setProgress(4000);				
			} else if (v.getId() == R.id.button_freq_8k) {
				seekBar_freq.setProgress(8000);				
			} else if (v.getId() == R.id.button_db_36) {
				// Level presets are dB below zero turned into progress by the offset, for example
				// 128 - 36 = 92.
				seekBar_dbfs.setProgress(_dB_max - 36);				
			} else if (v.getId() == R.id.button_db_30) {
				seekBar_dbfs.setProgress(_dB_max - 30);				
			} else if (v.getId() == R.id.button_db_24) {
				seekBar_dbfs.setProgress(_dB_max - 24);				
			} else if (v.getId() == R.id.button_db_18) {
				seekBar_dbfs.setProgress(_dB_max - 18);				
			} else if (v.getId() == R.id.button_db_12) {
				seekBar_dbfs.setProgress(_dB_max - 12);				
			} else if (v.getId() == R.id.button_db_6) {
				seekBar_dbfs.setProgress(_dB_max - 6);				
			} else if (v.getId() == R.id.button_db_0) {
				seekBar_dbfs.setProgress(_dB_max);				
			} else if (v.getId() == R.id.button_freq_increase) {
				// Steps by 1 and never goes past 8000 or below 0, the same bounds as the frequency
				// edit filter.
				int freq = seekBar_freq.getProgress() + 1;
				if (freq <= 8000)
				{
					seekBar_freq.setProgress(freq);			
				}		
			} else if (v.getId() == R.id.button_freq_decrease) {
				int freq = seekBar_freq.getProgress() - 1;
				if (freq >= 0)
				{
					seekBar_freq.setProgress(freq);			
				}		
			} else if (v.getId() == R.id.button_db_increase) {
				// Turns the next progress back into dB to check the 0 dB ceiling: from progress
				// 128, 129 - 128 = 1 > 0, so nothing changes; from 116 the result is -11, which
				// passes, and progress becomes 117.
				int db = (seekBar_dbfs.getProgress() + 1) - _dB_max;
				if (db <= 0)
				{
					seekBar_dbfs.setProgress(db + _dB_max);			
				}		
			} else if (v.getId() == R.id.button_db_decrease) {
				// Same check against the -128 dB floor: from progress 0, -1 - 128 = -129 fails, so
				// the bar stays at 0.
				int db = (seekBar_dbfs.getProgress() - 1)  - _dB_max;
				if (db >= -128)
				{
					seekBar_dbfs.setProgress(db + _dB_max);			
				}		
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			UIUtils.showDialog(getActivity(), R.string.warning, e.getMessage());
		}			
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		Log.i(TAG, "onProgressChanged,progress=" + progress);
		try {
			EditText editText_freq;
			EditText editText_db;
			if (((View)seekBar.getParent()).getId() == _subLayout_left.getId()) {
				editText_freq = _et_freq_l;
				editText_db = _et_db_l;
			} else {
				editText_freq = _et_freq_r;
				editText_db = _et_db_r;
			}

			// Once the side is known, the seek bar id alone tells frequency from level; level
			// progress is shown as dB, so progress 116 shows "-12".
			if (seekBar.getId() == R.id.seekBar_freq) {
				Log.i(TAG, "seekBar_freq=" + progress);
				editText_freq.setText(String.valueOf(progress));
			} else if (seekBar.getId() == R.id.seekBar_dbfs) {
				Log.i(TAG, "seekBar_dbfs=" + (progress - _dB_max));
				editText_db.setText(String.valueOf(progress - _dB_max));
			}
			
			// Sends on every progress change, including changes made by code, unless
			// _is_showing_option is set.
			send_command();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			UIUtils.showDialog(getActivity(), R.string.warning, e.getMessage());
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {	
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {		
	}


	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Log.i(TAG, "onCheckedChanged");
		try {			
			// Either switch flipping sends the full state of both sides; show_switch sets the flag
			// so switch changes that came from a notification are not resent.
			send_command();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			UIUtils.showDialog(getActivity(), R.string.warning, e.getMessage());
		}
	}

	@Override
	public boolean onEditorAction(final TextView v, final int keyCode, final KeyEvent event) {
		Log.i(TAG, "onEditorAction=" + event + ",keyCode=" + keyCode);
		try {
			SeekBar seekBar_freq;
			SeekBar seekBar_dbfs;
			if (((View)v.getParent()).getId() == _subLayout_left.getId()) {
				seekBar_freq = _seekBar_freq_l;
				seekBar_dbfs = _seekBar_db_l;
			} else {
				seekBar_freq = _seekBar_freq_r;
				seekBar_dbfs = _seekBar_db_r;
			}

			// The typed value is applied through the seek bar, whose change callback rewrites the
			// text and sends. An empty or non-numeric entry makes parseInt throw, and the catch
			// below shows it in a warning dialog.
			if (v.getId() == R.id.editTextNumber_freq) {
				int i = Integer.parseInt(v.getText().toString());
				seekBar_freq.setProgress(i);
			} else if (v.getId() == R.id.editTextNumber_db) {
				// A dB entry becomes progress by adding 128, so -30 becomes 98.
				int i = Integer.parseInt(v.getText().toString()) + _dB_max;
				seekBar_dbfs.setProgress(i);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			UIUtils.showDialog(getActivity(), R.string.warning, e.getMessage());
		}
		// Returning false reports the action as not consumed, so the editor's default handling
		// still runs.
		return false;
	}

	/**
	 * Reads the device's current tone settings and loads them into both panels.
	 */
	void init_option() {
		try {
			_is_showing_option = true;
			Log.i(TAG, "init_option_is_showing_option=" + _is_showing_option);

			// Reply layout used below: byte 3 is the result code (0 means success), byte 4 holds
			// the on/off bits (0x01 left, 0x02 right), bytes 5-6 are the left frequency, byte 7
			// the left dB, bytes 8-9 the right frequency and byte 10 the right dB.
			byte[] response = _dev
					.send_HA_HA_command("Get_HA_PURETONE_GENERATOR", false, HA_Commands.SetGet_HA_PURETONE_GENERATOR);
			Log.i(TAG, "Get_HA_PURETONE_GENERATOR=" + Utils.toHexString(response, -1));
			Log.i(TAG, "Get_HA_PURETONE_GENERATOR=" + response.length);

			// A non-zero result code stops the method before any widget is touched; the code is
			// shown as two hex digits, so 5 appears as "0x05".
			if (response[3] != 0) {
				throw new Exception("Result Code Fail=0x" + String.format("%02x", response[3]));
			}

			boolean switch_l = (response[4] & 0x01) > 0;
			boolean switch_r = (response[4] & 0x02) > 0;
			short freq_l = BitConverter.ToInt16(response, 5);
			byte dbfs_l = response[7];
			short freq_r = BitConverter.ToInt16(response, 8);
			byte dbfs_r = response[10];
			
			Log.i(TAG, "switch_l=" + switch_l);
			Log.i(TAG, "switch_r=" + switch_r);
			Log.i(TAG, "freq_l=" + freq_l);
			Log.i(TAG, "dbfs_l=" + dbfs_l);
			Log.i(TAG, "freq_r=" + freq_r);
			Log.i(TAG, "dbfs_r=" + dbfs_r);
			// These calls fire the registered listeners; the flag set above keeps them from
			// sending a Set command.
			_switch_l.setChecked(switch_l);
			_switch_r.setChecked(switch_r);
			_et_freq_l.setText(String.valueOf(freq_l));
			_et_freq_r.setText(String.valueOf(freq_r));
			_et_db_l.setText(String.valueOf(dbfs_l));
			_et_db_r.setText(String.valueOf(dbfs_r));
			_seekBar_freq_l.setProgress(freq_l);
			_seekBar_freq_r.setProgress(freq_r);
			// The signed dB from the device is shifted into progress, so -24 becomes 104.
			_seekBar_db_l.setProgress(dbfs_l + _dB_max);
			_seekBar_db_r.setProgress(dbfs_r + _dB_max);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			UIUtils.showDialog(getActivity(), R.string.warning, e.getMessage());
		} finally {
			// Cleared in finally so that a failed read does not leave sending switched off.
			_is_showing_option = false;
			Log.i(TAG, "init_option_is_showing_option=" + _is_showing_option);
		}
	}

	/**
	 * Builds the Set command from the edit box texts and switch states and always sends both sides
	 * together. Values are read from the edit boxes, not the seek bars, so an empty box makes the
	 * parse throw to the caller, which shows a dialog. Byte.parseByte accepts -128 to 127, so the
	 * whole -128 to 0 dB range fits.
	 */
	void send_command() throws Exception {
		if (_is_showing_option) return;
		boolean switch_l = _switch_l.isChecked();
		boolean switch_r = _switch_r.isChecked();
		short freq_l = Short.parseShort(_et_freq_l.getText().toString());
		short freq_r = Short.parseShort(_et_freq_r.getText().toString());
		byte dbfs_l = Byte.parseByte(_et_db_l.getText().toString());
		byte dbfs_r = Byte.parseByte(_et_db_r.getText().toString());
		Log.i(TAG, "switch_l=" + switch_l);
		Log.i(TAG, "switch_r=" + switch_r);
		Log.i(TAG, "freq_l=" + freq_l);
		Log.i(TAG, "dbfs_l=" + dbfs_l);
		Log.i(TAG, "freq_r=" + freq_r);
		Log.i(TAG, "dbfs_r=" + dbfs_r);
		// Same bit mask as byte 4 of the Get reply: 0x01 left, 0x02 right, so both on gives 0x03.
		byte onOff = 0x00;
		if (switch_l) {
			onOff |= 0x01;
		}
		if (switch_r) {
			onOff |= 0x02;
		}		
	    // Each frequency takes two bytes, placed in the order BitConverter returns them.
	    byte[] freq_l_bytes = BitConverter.GetBytes(freq_l);
	    byte[] freq_r_bytes = BitConverter.GetBytes(freq_r);
	    // Seven-byte payload in the same order as bytes 4 to 10 of the Get reply: mask, left
	    // frequency, left dB, right frequency, right dB.
	    byte[] data  = new byte[]{
	    		onOff, 
	    		freq_l_bytes[0], freq_l_bytes[1], dbfs_l, 
	    		freq_r_bytes[0], freq_r_bytes[1], dbfs_r};
		AutoConnectSPP.getDevObjSPP()
				.send_HA_HA_command("Set_HA_PURETONE_GENERATOR", true, HA_Commands.SetGet_HA_PURETONE_GENERATOR,
						data);
	}

	  @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
			Log.i(TAG, "-------------------------Page8_Pure_Tone_Generator.onCreate()-------------------------");
	    }

	    @Override
	    public View onCreateView(
	            LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState
	    ) {
			Log.i(TAG, "-------------------------Page8_Pure_Tone_Generator.onCreateView()-------------------------");
	        // Inflate the layout for this fragment
	        return inflater.inflate(R.layout.fragment_page8_pure_tone_generator, container, false);
	    }
		
	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "-------------------------Page8_Pure_Tone_Generator.onResume()-------------------------");
		// If the link dropped while the screen was away, leave it on return.
		if (!AutoConnectSPP.isConnected()) {
			disConnected();
		}
	}

	@Override
	public void disConnected() {
		try {
			Log.i(TAG, "Page8_Pure_Tone_Generator_disConnected");
			NavHostFragment.findNavController(Page8_Pure_Tone_Generator.this)
					.navigate(R.id.action_page8_Pure_Tone_Generator_to_FirstFragment);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void onNotify(byte[] data) {
		// A test-mode notification triggers navigation away, after which the packet still goes
		// through the command check below.
		if(_dev.isHearTuningMPTestON(data)) {
	        disConnected();
		}
		try {
			// Byte 1 holds the command id, so only pure tone notifications go on; byte 3 holds the
			// same 0x01/0x02 switch mask as byte 4 of the Get reply.
			if (data[0x01] != HA_Commands.SetGet_HA_PURETONE_GENERATOR) {
				return;
			}
			_is_switch_l_on = (data[0x03] & 0x01) > 0;
			_is_switch_r_on = (data[0x03] & 0x02) > 0;
			Log.i(TAG, "_is_switch_l_on=" + _is_switch_l_on);
			Log.i(TAG, "_is_switch_r_on=" + _is_switch_r_on);

			// The switches are updated through runOnUiThread so the widget changes run on the UI
			// thread.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					show_switch();
				}
			});
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Applies the notified switch states with sending held off, so a change made by the device is
	 * not written back to it.
	 */
	void show_switch() {
		_is_showing_option = true;
		_switch_l.setChecked(_is_switch_l_on);
		_switch_r.setChecked(_is_switch_r_on);
		_is_showing_option = false;
	}

	 /**
	  * Looks up every widget in both panels, which share ids, so each lookup is scoped to its own
	  * panel. It then registers this fragment as the listener for all of them.
	  */
	 void init_ui(View view) {
		_subLayout_left = view.findViewById(R.id.include1_left);
		_subLayout_right = view.findViewById(R.id.include2_right);
		
	     _et_freq_l = _subLayout_left.findViewById(R.id.editTextNumber_freq);
	     _et_freq_r = _subLayout_right.findViewById(R.id.editTextNumber_freq);
	     
	     _seekBar_freq_l = _subLayout_left.findViewById(R.id.seekBar_freq);
	     _seekBar_freq_r = _subLayout_right.findViewById(R.id.seekBar_freq);

	     _et_db_l = _subLayout_left.findViewById(R.id.editTextNumber_db);
	     _et_db_r = _subLayout_right.findViewById(R.id.editTextNumber_db);
	     
	     _seekBar_db_l = _subLayout_left.findViewById(R.id.seekBar_dbfs);
	     _seekBar_db_r = _subLayout_right.findViewById(R.id.seekBar_dbfs);
	     
	     _switch_l = _subLayout_left.findViewById(R.id.switch_lr);
	     _switch_r = _subLayout_right.findViewById(R.id.switch_lr);
	     
	     _et_freq_l.setOnEditorActionListener(this);
	     _et_freq_r.setOnEditorActionListener(this);
	     
	     _et_db_l.setOnEditorActionListener(this);
	     _et_db_r.setOnEditorActionListener(this);
	     
	     _switch_l.setOnCheckedChangeListener(this);
	     _switch_r.setOnCheckedChangeListener(this);
	     
	     _seekBar_freq_l.setOnSeekBarChangeListener(this);
	     _seekBar_freq_r.setOnSeekBarChangeListener(this);
	     
	     _seekBar_db_l.setOnSeekBarChangeListener(this);
	     _seekBar_db_r.setOnSeekBarChangeListener(this);
		 
		 // The shared panel layout gets its side label here.
		 TextView textView_left_or_right_l = _subLayout_left.findViewById(R.id.textView_left_or_right);
		 TextView textView_left_or_right_r = _subLayout_right.findViewById(R.id.textView_left_or_right);
		 textView_left_or_right_l.setText(R.string.left);
		 textView_left_or_right_r.setText(R.string.right);
		 
		 _button_freq_125_l = _subLayout_left.findViewById(R.id.button_freq_125);
		 _button_freq_250_l = _subLayout_left.findViewById(R.id.button_freq_250);
		 _button_freq_500_l = _subLayout_left.findViewById(R.id.button_freq_500);
		 _button_freq_1k_l = _subLayout_left.findViewById(R.id.button_freq_1k);
		 _button_freq_2k_l = _subLayout_left.findViewById(R.id.button_freq_2k);
		 _button_freq_4k_l = _subLayout_left.findViewById(R.id.button_freq_4k);
		 _button_freq_8k_l = _subLayout_left.findViewById(R.id.button_freq_8k);
		 _button_freq_decrease_l = _subLayout_left.findViewById(R.id.button_freq_decrease);
		 _button_freq_increase_l = _subLayout_left.findViewById(R.id.button_freq_increase);
		 
		 _button_db_36_l = _subLayout_left.findViewById(R.id.button_db_36);
		 _button_db_30_l = _subLayout_left.findViewById(R.id.button_db_30);
		 _button_db_24_l = _subLayout_left.findViewById(R.id.button_db_24);
		 _button_db_18_l = _subLayout_left.findViewById(R.id.button_db_18);
		 _button_db_12_l = _subLayout_left.findViewById(R.id.button_db_12);
		 _button_db_6_l = _subLayout_left.findViewById(R.id.button_db_6);
		 _button_db_0_l = _subLayout_left.findViewById(R.id.button_db_0);
		 _button_db_decrease_l = _subLayout_left.findViewById(R.id.button_db_decrease);
		 _button_db_increase_l = _subLayout_left.findViewById(R.id.button_db_increase);		 

		 _button_freq_125_r = _subLayout_right.findViewById(R.id.button_freq_125);
		 _button_freq_250_r = _subLayout_right.findViewById(R.id.button_freq_250);
		 _button_freq_500_r = _subLayout_right.findViewById(R.id.button_freq_500);
		 _button_freq_1k_r = _subLayout_right.findViewById(R.id.button_freq_1k);
		 _button_freq_2k_r = _subLayout_right.findViewById(R.id.button_freq_2k);
		 _button_freq_4k_r = _subLayout_right.findViewById(R.id.button_freq_4k);
		 _button_freq_8k_r = _subLayout_right.findViewById(R.id.button_freq_8k);
		 _button_freq_decrease_r = _subLayout_right.findViewById(R.id.button_freq_decrease);
		 _button_freq_increase_r = _subLayout_right.findViewById(R.id.button_freq_increase);
		 
		 _button_db_36_r = _subLayout_right.findViewById(R.id.button_db_36);
		 _button_db_30_r = _subLayout_right.findViewById(R.id.button_db_30);
		 _button_db_24_r = _subLayout_right.findViewById(R.id.button_db_24);
		 _button_db_18_r = _subLayout_right.findViewById(R.id.button_db_18);
		 _button_db_12_r = _subLayout_right.findViewById(R.id.button_db_12);
		 _button_db_6_r = _subLayout_right.findViewById(R.id.button_db_6);
		 _button_db_0_r = _subLayout_right.findViewById(R.id.button_db_0);
		 _button_db_decrease_r = _subLayout_right.findViewById(R.id.button_db_decrease);
		 _button_db_increase_r = _subLayout_right.findViewById(R.id.button_db_increase);	
		 
		 _button_freq_125_l.setOnClickListener(this);
		 _button_freq_250_l.setOnClickListener(this);
		 _button_freq_500_l.setOnClickListener(this);
		 _button_freq_1k_l.setOnClickListener(this);
		 _button_freq_2k_l.setOnClickListener(this);
		 _button_freq_4k_l.setOnClickListener(this);
		 _button_freq_8k_l.setOnClickListener(this);
		 _button_freq_decrease_l.setOnClickListener(this);
		 _button_freq_increase_l.setOnClickListener(this);
		 
		 _button_db_36_l.setOnClickListener(this);
		 _button_db_30_l.setOnClickListener(this);
		 _button_db_24_l.setOnClickListener(this);
		 _button_db_18_l.setOnClickListener(this);
		 _button_db_12_l.setOnClickListener(this);
		 _button_db_6_l.setOnClickListener(this);
		 _button_db_0_l.setOnClickListener(this);
		 _button_db_decrease_l.setOnClickListener(this);
		 _button_db_increase_l.setOnClickListener(this);	
		 
		 _button_freq_125_r.setOnClickListener(this);
		 _button_freq_250_r.setOnClickListener(this);
		 _button_freq_500_r.setOnClickListener(this);
		 _button_freq_1k_r.setOnClickListener(this);
		 _button_freq_2k_r.setOnClickListener(this);
		 _button_freq_4k_r.setOnClickListener(this);
		 _button_freq_8k_r.setOnClickListener(this);
		 _button_freq_decrease_r.setOnClickListener(this);
		 _button_freq_increase_r.setOnClickListener(this);
		 
		 _button_db_36_r.setOnClickListener(this);
		 _button_db_30_r.setOnClickListener(this);
		 _button_db_24_r.setOnClickListener(this);
		 _button_db_18_r.setOnClickListener(this);
		 _button_db_12_r.setOnClickListener(this);
		 _button_db_6_r.setOnClickListener(this);
		 _button_db_0_r.setOnClickListener(this);
		 _button_db_decrease_r.setOnClickListener(this);
		 _button_db_increase_r.setOnClickListener(this);	
	     
		 // Edit boxes get the same bounds as the step buttons: 0 to 8000 for frequency and -128 to
		 // 0 for dB.
		 InputFilter filter_freq = new InputFilterMinMax(0, 8000);
		 _et_freq_l.setFilters(new InputFilter[] { filter_freq });
		 _et_freq_r.setFilters(new InputFilter[] { filter_freq });

		 InputFilter filter_db = new InputFilterMinMax(-128, 0);
		 _et_db_l.setFilters(new InputFilter[] { filter_db });
		 _et_db_r.setFilters(new InputFilter[] { filter_db });
	 }

	/**
	 * Widget references set by init_ui; they stay null until it runs.
	 */
	View _subLayout_left, _subLayout_right;
	EditText _et_freq_l, _et_freq_r;
	SeekBar _seekBar_freq_l, _seekBar_freq_r;
	EditText _et_db_l, _et_db_r;
	SeekBar _seekBar_db_l, _seekBar_db_r;
	Switch _switch_l, _switch_r;
	
		//button
	Button _button_freq_125_l;
	Button _button_freq_250_l;
	Button _button_freq_500_l;
	Button _button_freq_1k_l;
	Button _button_freq_2k_l;
	Button _button_freq_4k_l;
	Button _button_freq_8k_l;
	Button _button_freq_decrease_l;
	Button _button_freq_increase_l;
	
	Button _button_db_36_l;
	Button _button_db_30_l;
	Button _button_db_24_l;
	Button _button_db_18_l;
	Button _button_db_12_l;
	Button _button_db_6_l;
	Button _button_db_0_l;
	Button _button_db_decrease_l;
	Button _button_db_increase_l;
	
	Button _button_freq_125_r;
	Button _button_freq_250_r;
	Button _button_freq_500_r;
	Button _button_freq_1k_r;
	Button _button_freq_2k_r;
	Button _button_freq_4k_r;
	Button _button_freq_8k_r;
	Button _button_freq_decrease_r;
	Button _button_freq_increase_r;
	
	Button _button_db_36_r;
	Button _button_db_30_r;
	Button _button_db_24_r;
	Button _button_db_18_r;
	Button _button_db_12_r;
	Button _button_db_6_r;
	Button _button_db_0_r;
	Button _button_db_decrease_r;
	Button _button_db_increase_r;
}
