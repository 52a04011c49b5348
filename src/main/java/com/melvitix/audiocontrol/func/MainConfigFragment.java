/*
 * Drives an audio device settings screen over a Bluetooth serial link. It has eight equalizer
 * sliders, four mode buttons, a volume bar and left/right ear buttons, all backed by EqEntity rows
 * from DbHelper. Once the view is built, the saved rows are bound to the controls and a background
 * check through AutoConnectSPP starts. When a connection exists, initBluetoothInfo reads the mode
 * index, ear state, volume levels and per-ear EQ table from the device in that order, trying each
 * read up to three times. User edits update the current EqEntity, save it in the background and
 * send the matching HA command, with the target ear chosen by isCurrentRightMode. Worker threads
 * reach the UI only through MyHandler, either by posted runnables or by the four MSG_ codes that
 * toggle the loading dialog and the disconnected overlay.
 */
package com.melvitix.audiocontrol.func;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.appyvet.materialrangebar.RangeBar;
import com.melvitix.audiocontrol.AutoConnectSPP;
import com.melvitix.audiocontrol.DevObjSPP;
import com.melvitix.audiocontrol.INotifyListener;
import com.melvitix.audiocontrol.ISPPConnect;
import com.melvitix.audiocontrol.OnConnectStateChange;
import com.melvitix.audiocontrol.R;
import com.melvitix.audiocontrol.UIUtils;
import com.melvitix.audiocontrol.Utils;
import com.melvitix.audiocontrol.WorkerUtils;
import com.melvitix.audiocontrol.database.DbHelper;
import com.melvitix.audiocontrol.database.EqEntity;
import com.melvitix.audiocontrol.view.VerticalSeekBarSecond;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * The fragment implements the click, range-bar, slider, connection and notify callbacks itself, so
 * every listener routes back into this one object and its shared fields.
 */
public class MainConfigFragment extends Fragment implements View.OnClickListener, RangeBar.OnRangeBarChangeListener, VerticalSeekBarSecond.SlideChangeListener, ISPPConnect, INotifyListener, OnConnectStateChange {

    private static final String TAG = "MainConfigFragment";
    /**
     * These are the message codes handled by switchMessage: the loading codes open and close the
     * dialog, and MSG_CONNECTED and MSG_DISCONNECTED hide or show the disconnected overlay.
     */
    private static final int MSG_HIDE_LOADING = 0;
    private static final int MSG_SHOW_LOADING = 1;
    private static final int MSG_CONNECTED = 2;
    private static final int MSG_DISCONNECTED = 3;

    /**
     * The device link is set in initBluetoothInfo and cleared by release. The device reads in
     * init_model_index, initEarConnectState, initVolume and initEqTable all go through it.
     */
    private DevObjSPP dev;
    private boolean isConnected = false;
    /**
     * True from initBluetooth until startChecking returns. It is volatile because connected and
     * disConnected read it from other threads, so they avoid starting a second check.
     */
    private volatile boolean isChecking = false;
    private MyHandler myHandler;

    private View mRootView;
    private VerticalSeekBarSecond mSeekBarSecond500;
    private VerticalSeekBarSecond mSeekBarSecond1500;
    private VerticalSeekBarSecond mSeekBarSecond2500;
    private VerticalSeekBarSecond mSeekBarSecond3500;
    private VerticalSeekBarSecond mSeekBarSecond4500;
    private VerticalSeekBarSecond mSeekBarSecond5500;
    private VerticalSeekBarSecond mSeekBarSecond6500;
    private VerticalSeekBarSecond mSeekBarSecond7500;
    private TextView mSeekValue500;
    private TextView mSeekValue1500;
    private TextView mSeekValue2500;
    private TextView mSeekValue3500;
    private TextView mSeekValue4500;
    private TextView mSeekValue5500;
    private TextView mSeekValue6500;
    private TextView mSeekValue7500;
    private RangeBar mVolume;
    private TextView modelChoose1, modelChoose2, modelChoose3, modelChoose4;
    private LinearLayout modelArea1, modelArea2, modelArea3, modelArea4;
    private Dialog mDialog;
    private LinearLayout mLeftEarArea;
    private LinearLayout mRightEarArea;
    private TextView mLastSelect;
    private LinearLayout mLastSelectArea;
    /**
     * Index into mEqEntities for the row the controls edit. It is also the value
     * bindCurrentEqEntity matches against 1 to 4 when highlighting a mode button.
     */
    private int mCurrentModeNum = 0;
    /**
     * Slider position that stands for zero gain: a progress of 7 is shown as "2", and device
     * values are shifted by this amount in both directions.
     */
    public static final int DEFAULT_CENTER = 5;
    private List<EqEntity> mEqEntities;
    /**
     * Mode count and zero-based mode index as read from the device. selectMode compares against
     * _mode_index so it does not resend the active mode.
     */
    int _mode_count = 0;
    int _mode_index = 0;
    /**
     * Device-reported side flags from GET_DEVICE_CONN_STATUS: mIsRight is bit 0 and
     * mIsGrsConnected is bit 6 of response byte 3.
     */
    private boolean mIsRight;
    private boolean mIsGrsConnected;
    /**
     * Set when the user picks the ear the device did not report, so isCurrentRightMode flips the
     * side while both ears are connected.
     */
    private boolean mCurrentSelectedIsChanged = false;
    /**
     * Guards initBluetoothInfo so the device is read once per connection; release clears it.
     */
    private boolean isInited = false;
    /**
     * Eighteen values per ear in device layout: index 0 is overall, 1 is the band below 500, and 2
     * to 17 are 500 through 8000 in steps of 500.
     */
    int[] _eq_l = new int[18];
    int[] _eq_r = new int[18];
    /**
     * While this is true, sendWriteEqTableCommand sends nothing. It starts true and is cleared
     * only after showEqTable's posted update has loaded the device table into the controls.
     */
    volatile boolean _is_showing_option = true;
    /**
     * Current volume level per ear. changeVolumeBySeek sends both together, and they are updated
     * from device reads, user moves and Level_Up/Level_Down notifies.
     */
    private int mLeftLevel;
    private int mRightLevel;
    private long mLastClickTime = 0;
    /**
     * Minimum gap in milliseconds between accepted clicks, used by isClickAble.
     */
    private static final int LIMIT_CLICK_TIME = 700;
    /**
     * Attempt counters for the retry loops. Each loop resets its own counter to zero when it ends,
     * so the next call again gets three tries.
     */
    private int retryModelTimes = 0;
    private int retryEarTimes = 0;
    private int retryVolumeTimes = 0;
    private int retryEqTimes = 0;

    /**
     * Builds the fragment with an empty argument bundle; no arguments are read back in this class.
     */
    public static MainConfigFragment newInstance() {
        Bundle args = new Bundle();

        MainConfigFragment fragment = new MainConfigFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The handler is created here so it exists before onViewCreated starts background work
        // that posts to it. It uses the looper of the thread running onAttach, which is the main
        // thread for fragment callbacks.
        myHandler = new MyHandler(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_page_main_config, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: views must exist before bindData sets their progress, and saved values
        // are shown before the device replaces them.
        initView(view);
        bindData();
        initBluetooth(false);
    }

    /**
     * Looks up every control and registers this fragment as its listener. The volume bar listener
     * is attached later, in bindProgress, after its pin is set.
     */
    private void initView(View view) {
        mRootView = view;
        modelChoose1 = view.findViewById(R.id.bt_model1);
        modelChoose2 = view.findViewById(R.id.bt_model2);
        modelChoose3 = view.findViewById(R.id.bt_model3);
        modelChoose4 = view.findViewById(R.id.bt_model4);
        modelChoose1.setOnClickListener(this);
        modelChoose2.setOnClickListener(this);
        modelChoose3.setOnClickListener(this);
        modelChoose4.setOnClickListener(this);
        modelArea1 = view.findViewById(R.id.model_1_area);
        modelArea2 = view.findViewById(R.id.model_2_area);
        modelArea3 = view.findViewById(R.id.model_3_area);
        modelArea4 = view.findViewById(R.id.model_4_area);


        mSeekBarSecond500 = view.findViewById(R.id.seek_500_hz);
        mSeekBarSecond1500 = view.findViewById(R.id.seek_1500_hz);
        mSeekBarSecond2500 = view.findViewById(R.id.seek_2500_hz);
        mSeekBarSecond3500 = view.findViewById(R.id.seek_3500_hz);
        mSeekBarSecond4500 = view.findViewById(R.id.seek_4500_hz);
        mSeekBarSecond5500 = view.findViewById(R.id.seek_5500_hz);
        mSeekBarSecond6500 = view.findViewById(R.id.seek_6500_hz);
        mSeekBarSecond7500 = view.findViewById(R.id.seek_7500_hz);
        mSeekBarSecond500.setOnSlideChangeListener(this);
        mSeekBarSecond1500.setOnSlideChangeListener(this);
        mSeekBarSecond2500.setOnSlideChangeListener(this);
        mSeekBarSecond3500.setOnSlideChangeListener(this);
        mSeekBarSecond4500.setOnSlideChangeListener(this);
        mSeekBarSecond5500.setOnSlideChangeListener(this);
        mSeekBarSecond6500.setOnSlideChangeListener(this);
        mSeekBarSecond7500.setOnSlideChangeListener(this);
        mSeekValue500 = view.findViewById(R.id.text_500_value);
        mSeekValue1500 = view.findViewById(R.id.text_1500_value);
        mSeekValue2500 = view.findViewById(R.id.text_2500_value);
        mSeekValue3500 = view.findViewById(R.id.text_3500_value);
        mSeekValue4500 = view.findViewById(R.id.text_4500_value);
        mSeekValue5500 = view.findViewById(R.id.text_5500_value);
        mSeekValue6500 = view.findViewById(R.id.text_6500_value);
        mSeekValue7500 = view.findViewById(R.id.text_7500_value);
        view.findViewById(R.id.reset).setOnClickListener(this);

        mVolume = view.findViewById(R.id.seek_volume_change);

        mLeftEarArea = view.findViewById(R.id.left_ear_area);
        mLeftEarArea.findViewById(R.id.bt_left_ear).setOnClickListener(this);
        mRightEarArea = view.findViewById(R.id.right_ear_area);
        mRightEarArea.findViewById(R.id.bt_right_ear).setOnClickListener(this);
    }


    private void bindData() {
        // Loads the saved rows; a null result leaves the controls at their layout defaults. The
        // list must hold at least one row, because the chosen row is read below.
        mEqEntities = DbHelper.getInstance().queryAll();
        if (mEqEntities == null) return;
        // If several rows are flagged as choosing, the last one wins; if none is, row 0 is used.
        for (int i = 0; i < mEqEntities.size(); i++) {
            if (mEqEntities.get(i).isChoosing()) {
                mCurrentModeNum = i;
            }
        }

        bindCurrentEqEntity();
        bindProgress(mEqEntities.get(mCurrentModeNum));

    }

    /**
     * Copies the eight visible bands of a row to the sliders and their labels, where each label is
     * progress minus DEFAULT_CENTER, so 3 shows "-2". The in-between bands and overall are stored
     * but not shown.
     */
    private void bindProgress(EqEntity entity) {

        mSeekBarSecond500.setProgress(entity.getKhz500());
        mSeekBarSecond1500.setProgress(entity.getKhz1500());
        mSeekBarSecond2500.setProgress(entity.getKhz2500());
        mSeekBarSecond3500.setProgress(entity.getKhz3500());
        mSeekBarSecond4500.setProgress(entity.getKhz4500());
        mSeekBarSecond5500.setProgress(entity.getKhz5500());
        mSeekBarSecond6500.setProgress(entity.getKhz6500());
        mSeekBarSecond7500.setProgress(entity.getKhz7500());
        mSeekValue500.setText(String.valueOf(entity.getKhz500() - DEFAULT_CENTER));
        mSeekValue1500.setText(String.valueOf(entity.getKhz1500() - DEFAULT_CENTER));
        mSeekValue2500.setText(String.valueOf(entity.getKhz2500() - DEFAULT_CENTER));
        mSeekValue3500.setText(String.valueOf(entity.getKhz3500() - DEFAULT_CENTER));
        mSeekValue4500.setText(String.valueOf(entity.getKhz4500() - DEFAULT_CENTER));
        mSeekValue5500.setText(String.valueOf(entity.getKhz5500() - DEFAULT_CENTER));
        mSeekValue6500.setText(String.valueOf(entity.getKhz6500() - DEFAULT_CENTER));
        mSeekValue7500.setText(String.valueOf(entity.getKhz7500() - DEFAULT_CENTER));

        // The listener is removed while the pin is set, so loading a row is not handled as a user
        // volume change and sent to the device.
        mVolume.setOnRangeBarChangeListener(null);
        mVolume.setSeekPinByIndex(entity.getVolume());
        mVolume.setOnRangeBarChangeListener(this);
    }

    /**
     * Highlights the button and area for mCurrentModeNum values 1 to 4 and remembers them so
     * updateSelect can clear them. Any other value leaves mLastSelect unchanged.
     */
    private void bindCurrentEqEntity() {
        if (mCurrentModeNum == 1) {
            modelChoose1.setBackgroundResource(R.drawable.round_button_bg_select);
            modelArea1.setBackgroundResource(R.drawable.round_bg_select);
            mLastSelect = modelChoose1;
            mLastSelectArea = modelArea1;
        } else if (mCurrentModeNum == 2) {
            modelChoose2.setBackgroundResource(R.drawable.round_button_bg_select);
            modelArea2.setBackgroundResource(R.drawable.round_bg_select);
            mLastSelect = modelChoose2;
            mLastSelectArea = modelArea2;
        } else if (mCurrentModeNum == 3) {
            modelChoose3.setBackgroundResource(R.drawable.round_button_bg_select);
            modelArea3.setBackgroundResource(R.drawable.round_bg_select);
            mLastSelect = modelChoose3;
            mLastSelectArea = modelArea3;
        } else if (mCurrentModeNum == 4) {
            modelChoose4.setBackgroundResource(R.drawable.round_button_bg_select);
            modelArea4.setBackgroundResource(R.drawable.round_bg_select);
            mLastSelect = modelChoose4;
            mLastSelectArea = modelArea4;
        }
        if (mLastSelect != null) {
            mLastSelect.setText(R.string.main_config_choosing);
        }
    }

    /**
     * Posts to the UI thread because init_model_index calls this from a worker. The equality check
     * runs inside the post, so it sees the value current at that time.
     */
    private void updateSelect(final int num) {
        if (getActivity() == null || myHandler == null) return;

        myHandler.post(() -> {
            if (mCurrentModeNum == num) return;
            if (mLastSelect != null) {
                mLastSelect.setBackgroundResource(R.drawable.round_button_bg_not_select);
                mLastSelect.setText(R.string.main_config_choose);
            }
            if (mLastSelectArea != null) {
                mLastSelectArea.setBackgroundResource(R.drawable.round_bg_not_select);
            }

            mCurrentModeNum = num;
            bindCurrentEqEntity();
        });
    }

    private void updateByClick(int num) {
        updateSelect(num);
    }

    /**
     * Buttons are numbered 1 to 4 while the device index is zero-based, so button 3 sends byte 2.
     * _mode_index and the highlight change only after the send returns without throwing.
     */
    private void selectMode(int num){
        num -= 1;
        if(num == _mode_index)return;
        try {
            AutoConnectSPP.getDevObjSPP().send_HA_HA_command("Set_Mode_Index", true, HA_Commands.SetGet_Mode_Index, (byte) num);
            _mode_index = num;
            updateSelect(num + 1);
        } catch (Exception e) {
            UIUtils.showDialog(getActivity(),R.string.warning,e.getMessage());
        }
    }

    /**
     * Debounce: with clicks at 1000 ms and 1500 ms, the gap of 500 is not above 700, so the second
     * click is ignored and mLastClickTime stays at 1000.
     */
    private boolean isClickAble() {
        long currentClickTime = SystemClock.elapsedRealtime();
        long elapsedTime = currentClickTime - mLastClickTime;
        if (elapsedTime > LIMIT_CLICK_TIME) {
            mLastClickTime = SystemClock.elapsedRealtime();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if(!isClickAble()) return;
        if (v == null) return;
        if (v.getId() == R.id.reset) {
            resetCurrentSelectData();
        } else if (v.getId() == R.id.bt_model1) {
            selectMode(1);
        } else if (v.getId() == R.id.bt_model2) {
            selectMode(2);
        } else if (v.getId() == R.id.bt_model3) {
            selectMode(3);
        } else if (v.getId() == R.id.bt_model4) {
            selectMode(4);
        } else if (v.getId() == R.id.bt_left_ear) {
            mRightEarArea.setBackgroundResource(R.drawable.round_bg_select);
            TextView mRightEarUseV = mRightEarArea.findViewById(R.id.bt_right_ear);
            mRightEarUseV.setText(R.string.main_config_choose);
            mRightEarArea.findViewById(R.id.bt_right_ear).setBackgroundResource(R.drawable.round_button_bg_select);
            mRightEarArea.findViewById(R.id.bt_right_ear).setEnabled(true);

            mLeftEarArea.setBackgroundResource(R.drawable.round_bg_select);
            TextView mLeftEarUseV = mLeftEarArea.findViewById(R.id.bt_left_ear);
            mLeftEarUseV.setText(R.string.main_config_connected);
            mLeftEarArea.findViewById(R.id.bt_left_ear).setBackgroundResource(R.drawable.round_button_bg_not_select_connect);
            mLeftEarArea.findViewById(R.id.bt_left_ear).setEnabled(false);
            mCurrentSelectedIsChanged = mIsRight;

            changeSelectedEar();
            Toast.makeText(getContext(), getResources().getString(R.string.left_use_success), Toast.LENGTH_SHORT).show();
        } else if (v.getId() == R.id.bt_right_ear) {
            mRightEarArea.setBackgroundResource(R.drawable.round_bg_select);
            TextView mRightEarUseV = mRightEarArea.findViewById(R.id.bt_right_ear);
            mRightEarUseV.setText(R.string.main_config_connected);
            mRightEarArea.findViewById(R.id.bt_right_ear).setBackgroundResource(R.drawable.round_button_bg_not_select_connect);
            mRightEarArea.findViewById(R.id.bt_right_ear).setEnabled(false);

            mLeftEarArea.setBackgroundResource(R.drawable.round_bg_select);
            TextView mLeftEarUseV = mLeftEarArea.findViewById(R.id.bt_left_ear);
            mLeftEarUseV.setText(R.string.main_config_choose);
            mLeftEarArea.findViewById(R.id.bt_left_ear).setBackgroundResource(R.drawable.round_button_bg_select);
            mLeftEarArea.findViewById(R.id.bt_left_ear).setEnabled(true);

            // Mirror of the left case: the flag is set only when the device reported left, which
            // flips isCurrentRightMode to right.
            mCurrentSelectedIsChanged = !mIsRight;

            changeSelectedEar();
            Toast.makeText(getContext(), getResources().getString(R.string.right_use_success), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Re-reads volume and EQ for the newly chosen side in the background, since both loops block
     * on device replies and sleep between tries. Both use dev, which initBluetoothInfo sets.
     */
    private void changeSelectedEar() {
        WorkerUtils.submitSingleSubThread(() -> {
            initVolume();
            initEqTable();
        });
    }

    /**
     * Puts all eighteen stored bands of the current row back to center, so the labels show 0 and
     * writeEqTable sends zeros for this side.
     */
    private void resetCurrentSelectData() {
        EqEntity entity = mEqEntities.get(mCurrentModeNum);
        entity.setOverall(DEFAULT_CENTER);
        entity.setKhz0(DEFAULT_CENTER);

        entity.setKhz500(DEFAULT_CENTER);
        entity.setKhz1000(DEFAULT_CENTER);
        entity.setKhz1500(DEFAULT_CENTER);
        entity.setKhz2000(DEFAULT_CENTER);
        entity.setKhz2500(DEFAULT_CENTER);
        entity.setKhz3000(DEFAULT_CENTER);
        entity.setKhz3500(DEFAULT_CENTER);
        entity.setKhz4000(DEFAULT_CENTER);
        entity.setKhz4500(DEFAULT_CENTER);
        entity.setKhz5000(DEFAULT_CENTER);
        entity.setKhz5500(DEFAULT_CENTER);
        entity.setKhz6000(DEFAULT_CENTER);
        entity.setKhz6500(DEFAULT_CENTER);
        entity.setKhz7000(DEFAULT_CENTER);
        entity.setKhz7500(DEFAULT_CENTER);
        entity.setKhz8000(DEFAULT_CENTER);
        bindProgress(entity);
        writeEqTable();
    }

    @Override
    public void onStart(VerticalSeekBarSecond seekBar, int progress) {

    }

    @Override
    public void onProgress(VerticalSeekBarSecond seekBar, int progress) {

    }

    /**
     * Only the release of a slider is acted on. Each visible band also sets the hidden bands
     * beside it to the average with its neighbour: 500 Hz at 8 with 1500 Hz at 5 gives 1000 Hz =
     * (8+5)>>1 = 6.
     */
    @Override
    public void onStop(VerticalSeekBarSecond seekBar, int progress) {
        Log.d(TAG, "VerticalSeekBarSecond onStop progress:" + progress);
        String s = String.valueOf(progress - DEFAULT_CENTER);
        EqEntity entity = mEqEntities.get(mCurrentModeNum);
        if (seekBar.getId() == R.id.seek_500_hz) {
            entity.setKhz500(progress);
            // The lowest band follows 500 Hz three steps lower, floored at 0: progress 8 gives 5,
            // and progress 2 gives 0.
            entity.setKhz0((Math.max(progress - 3 , 0)));
            entity.setKhz1000(Math.round((progress + entity.getKhz1500()) >> 1));
            mSeekValue500.setText(s);
        } else if (seekBar.getId() == R.id.seek_1500_hz) {
            entity.setKhz1500(progress);
            entity.setKhz1000(Math.round((entity.getKhz500() + progress) >> 1));
            entity.setKhz2000(Math.round((progress + entity.getKhz2500()) >> 1));
            mSeekValue1500.setText(s);
        } else if (seekBar.getId() == R.id.seek_2500_hz) {
            entity.setKhz2500(progress);
            entity.setKhz2000(Math.round((entity.getKhz1500() + progress) >> 1));
            entity.setKhz3000(Math.round((progress + entity.getKhz3500()) >> 1));
            mSeekValue2500.setText(s);
        } else if (seekBar.getId() == R.id.seek_3500_hz) {
            entity.setKhz3500(progress);
            entity.setKhz3000(Math.round((entity.getKhz2500() + progress) >> 1));
            entity.setKhz4000(Math.round((progress + entity.getKhz4500()) >> 1));
            mSeekValue3500.setText(s);
        } else if (seekBar.getId() == R.id.seek_4500_hz) {
            entity.setKhz4500(progress);
            entity.setKhz4000(Math.round((entity.getKhz3500() + progress) >> 1));
            entity.setKhz5000(Math.round((progress + entity.getKhz5500()) >> 1));
            mSeekValue4500.setText(s);
        } else if (seekBar.getId() == R.id.seek_5500_hz) {
            entity.setKhz5500(progress);
            entity.setKhz5000(Math.round((entity.getKhz4500() + progress) >> 1));
            entity.setKhz6000(Math.round((progress + entity.getKhz6500()) >> 1));
            mSeekValue5500.setText(s);
        } else if (seekBar.getId() == R.id.seek_6500_hz) {
            entity.setKhz6500(progress);
            entity.setKhz6000(Math.round((entity.getKhz5500() + progress) >> 1));
            entity.setKhz7000(Math.round((progress + entity.getKhz7500()) >> 1));
            mSeekValue6500.setText(s);
        } else if (seekBar.getId() == R.id.seek_7500_hz) {
            // The top band has only a lower neighbour, so only 7000 Hz is recomputed and 8000 Hz
            // keeps its stored value.
            entity.setKhz7500(progress);

            entity.setKhz7000(Math.round((progress + entity.getKhz6500()) >> 1));
            mSeekValue7500.setText(s);
        }
        // Saves the row and sends the whole table for the current side after every band change.
        writeEqTable();
    }

    /**
     * Database writes run off the UI thread through WorkerUtils.
     */
    private void updateDbEntity(EqEntity entity) {
        WorkerUtils.submitSingleSubThread(() -> DbHelper.getInstance().update(entity));
    }

    /**
     * In this bar only the right pin index is used as the level. The value is saved to the row and
     * stored for the current ear only, then both ears' levels are sent.
     */
    @Override
    public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex,
                                      int rightPinIndex, String leftPinValue, String rightPinValue) {
        Log.i(TAG, "rightPinIndex:" + rightPinIndex);
        EqEntity entity = mEqEntities.get(mCurrentModeNum);
        entity.setVolume(rightPinIndex);
        WorkerUtils.submitSingleSubThread(() -> DbHelper.getInstance().update(entity));

        if (isCurrentRightMode()) {
            mRightLevel = rightPinIndex;
        } else {
            mLeftLevel = rightPinIndex;
        }

        changeVolumeBySeek();
    }

    /**
     * With both ears connected, the side is the reported side flipped by
     * mCurrentSelectedIsChanged: reported right and unchanged gives right, while reported right
     * and changed gives left. With one ear it is simply the reported side.
     */
    private boolean isCurrentRightMode() {
        boolean isRightMode;
        if (mIsGrsConnected) {
            isRightMode = (mIsRight && !mCurrentSelectedIsChanged) || (!mIsRight && mCurrentSelectedIsChanged);
        } else {
            isRightMode = mIsRight;
        }
        Log.i(TAG, "isCurrentRightMode:" + isRightMode);
        return isRightMode;
    }

    /**
     * isChecking is set before the task is queued, so callbacks arriving in between see a check in
     * progress. After a disconnect only the check is restarted, and showConnectionInfo is skipped.
     */
    public void initBluetooth(boolean isFromDisconnect) {
        isChecking = true;
        WorkerUtils.submitSingleSubThread(() -> {
            checkBluetoothConnectState();
            if (!isFromDisconnect) {
                showConnectionInfo();
            }
        });
    }

    /**
     * Registers this fragment for connect and disconnect callbacks before checking starts.
     * isChecking is cleared even when either call throws.
     */
    private void checkBluetoothConnectState() {
        try {
            AutoConnectSPP.getDefault().setISPPConnect(this);
            AutoConnectSPP.getDefault().startChecking();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }

        isChecking = false;
    }


    /**
     * Any queued show message is dropped before a new one is sent, so only one is pending. Ear
     * state is read before volume and EQ because isCurrentRightMode depends on it, and the
     * state-change listener is attached only after that first read. The 100 ms sleeps space the
     * queries.
     */
    private void initBluetoothInfo() {
        myHandler.removeMessages(MSG_SHOW_LOADING);
        myHandler.sendEmptyMessage(MSG_SHOW_LOADING);
        if (isInited) return;
        isInited = true;
        try {
            dev = AutoConnectSPP.getDevObjSPP();
            dev.setINotifyListener(this);
            Thread.sleep(100);
            init_model_index();
            Thread.sleep(100);
            initEarConnectState();
            dev.setOnConnectStateChange(this);
            Thread.sleep(100);
            initVolume();
            Thread.sleep(100);
            initEqTable();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            UIUtils.showDialog(getActivity(),R.string.warning,ex.getMessage());
        }

    }

    /**
     * Makes up to three attempts, 100 ms apart, with a warning dialog only on the third failure.
     * Byte 5 of the count reply and byte 4 of the index reply are used, and the highlight gets
     * index plus one.
     */
    private void init_model_index() {
        while (retryModelTimes < 3) {
            try {
                byte b[] = dev.send_HA_HA_command("Get_Level_Mode_Count", false, HA_Commands.Get_Level_Mode_Count);
                Log.i(TAG, "Get_Level_Mode_Count=" + Utils.toHexString(b, -1));
                _mode_count = b[5];

                b = dev.send_HA_HA_command("Get_Mode_Index", false, HA_Commands.SetGet_Mode_Index);
                Log.i(TAG, "Get_Mode_Index=" + Utils.toHexString(b, -1));
                _mode_index = b[4];

                updateByClick(_mode_index + 1);

                Log.i(TAG, "_mode_count=" + _mode_count);
                Log.i(TAG, "_mode_index=" + _mode_index);
                break;
            } catch (Exception ex) {
                Log.e(TAG, "init_model_index retryTimes:" + retryModelTimes + "," + ex.getMessage(), ex);
                if (retryModelTimes == 2) {
                    UIUtils.showDialog(getActivity(),R.string.warning,ex.getMessage());
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            retryModelTimes++;
        }

        retryModelTimes = 0;
    }

    /**
     * Uses the same three-try pattern. After the side flags are read, the ear buttons are
     * refreshed; GET_HA_CUSTOMER_INFO is then sent, and its reply is not used here.
     */
    private void initEarConnectState() {
        while (retryEarTimes < 3) {
            try {
                byte[] bFromDev = dev.send_HA_Device_command("GET_DEVICE_CONN_STATUS", HA_Commands.GET_DEVICE_CONN_STATUS);
                mIsGrsConnected = ((bFromDev[3] >> 6) & 1) > 0;
                mIsRight = (bFromDev[3] & 1) > 0;
                Log.i(TAG, "mIsRight = " + mIsRight + " ,mIsGrsConnected = " + mIsGrsConnected);
                updateEarAreaConnectState();
                dev.send_HA_HA_command("GET_HA_CUSTOMER_INFO", false, HA_Commands.GET_HA_CUSTOMER_INFO);
                break;
            } catch (Exception ex) {
                Log.e(TAG, "initEarConnectState retryTimes:" + retryEarTimes + "," + ex.getMessage(), ex);
                if (retryEarTimes == 2) {
                    UIUtils.showDialog(getActivity(),R.string.warning,ex.getMessage());
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            retryEarTimes++;
        }
        retryEarTimes = 0;
    }

    /**
     * Shows the four device-reported cases: right with both connected, right only, left with both
     * connected, and neither flag set, which is shown as left connected with right waiting. Only
     * an ear marked choose is left clickable.
     */
    private void updateEarAreaConnectState() {
        if (getActivity() == null || myHandler == null) return;
        myHandler.post(() -> {
            if (mIsRight && mIsGrsConnected) {
                mRightEarArea.setBackgroundResource(R.drawable.round_bg_select);
                TextView rightEar = mRightEarArea.findViewById(R.id.bt_right_ear);
                rightEar.setText(R.string.main_config_connected);
                mRightEarArea.findViewById(R.id.bt_right_ear).setBackgroundResource(R.drawable.round_button_bg_not_select_connect);
                mRightEarArea.findViewById(R.id.bt_right_ear).setEnabled(false);

                mLeftEarArea.setBackgroundResource(R.drawable.round_bg_select);
                TextView leftEar = mLeftEarArea.findViewById(R.id.bt_left_ear);
                leftEar.setText(R.string.main_config_choose);
                mLeftEarArea.findViewById(R.id.bt_left_ear).setBackgroundResource(R.drawable.round_button_bg_select);
                mLeftEarArea.findViewById(R.id.bt_left_ear).setEnabled(true);
            } else if (mIsRight) {
                mRightEarArea.setBackgroundResource(R.drawable.round_bg_select);
                TextView rightEar = mRightEarArea.findViewById(R.id.bt_right_ear);
                rightEar.setText(R.string.main_config_connected);
                mRightEarArea.findViewById(R.id.bt_right_ear).setBackgroundResource(R.drawable.round_button_bg_not_select_connect);
                mRightEarArea.findViewById(R.id.bt_right_ear).setEnabled(false);

                mLeftEarArea.setBackgroundResource(R.drawable.round_bg_not_select);
                TextView leftEar = mLeftEarArea.findViewById(R.id.bt_left_ear);
                leftEar.setText(R.string.main_config_wait);
                mLeftEarArea.findViewById(R.id.bt_left_ear).setBackgroundResource(R.drawable.round_button_bg_not_select);
                mLeftEarArea.findViewById(R.id.bt_left_ear).setEnabled(false);
            } else if (mIsGrsConnected) {
                mRightEarArea.setBackgroundResource(R.drawable.round_bg_select);
                TextView rightEar = mRightEarArea.findViewById(R.id.bt_right_ear);
                rightEar.setText(R.string.main_config_choose);
                mRightEarArea.findViewById(R.id.bt_right_ear).setBackgroundResource(R.drawable.round_button_bg_select);
                mRightEarArea.findViewById(R.id.bt_right_ear).setEnabled(true);

                mLeftEarArea.setBackgroundResource(R.drawable.round_bg_select);
                TextView leftEar = mLeftEarArea.findViewById(R.id.bt_left_ear);
                leftEar.setText(R.string.main_config_connected);
                mLeftEarArea.findViewById(R.id.bt_left_ear).setBackgroundResource(R.drawable.round_button_bg_not_select_connect);
                mLeftEarArea.findViewById(R.id.bt_left_ear).setEnabled(false);
            } else {
                mRightEarArea.setBackgroundResource(R.drawable.round_bg_not_select);
                TextView rightEar = mRightEarArea.findViewById(R.id.bt_right_ear);
                rightEar.setText(R.string.main_config_wait);
                mRightEarArea.findViewById(R.id.bt_right_ear).setBackgroundResource(R.drawable.round_button_bg_not_select);
                mRightEarArea.findViewById(R.id.bt_right_ear).setEnabled(false);

                mLeftEarArea.setBackgroundResource(R.drawable.round_bg_select);
                TextView leftEar = mLeftEarArea.findViewById(R.id.bt_left_ear);
                leftEar.setText(R.string.main_config_connected);
                mLeftEarArea.findViewById(R.id.bt_left_ear).setBackgroundResource(R.drawable.round_button_bg_not_select_connect);
                mLeftEarArea.findViewById(R.id.bt_left_ear).setEnabled(false);
            }
        });
    }

    /**
     * Byte 4 of the count reply is taken as the number of volume levels. The level reply carries
     * the left level at byte 4 and the right at byte 5.
     */
    private void initVolume() {
        while (retryVolumeTimes < 3) {
            try {
                byte b[] = dev.send_HA_HA_command("Get_Level_Mode_Count", false, HA_Commands.Get_Level_Mode_Count);
                Log.i(TAG, "Get_Level_Mode_Count=" + Utils.toHexString(b, -1));
                int levelModeCount = b[4];

                b = dev.send_HA_HA_command("Get_Level_Index", false, HA_Commands.SetGet_Level_Index);
                byte levelIndexLeft = b[4];
                byte levelIndexRight = b[5];

                Log.i(TAG, "Get_Level_Index=" + Utils.toHexString(b, -1) + ", levelIndexLeft:" + levelIndexLeft + ", levelIndexRight:" + levelIndexRight);

                updateVolume(levelModeCount, levelIndexRight, levelIndexLeft);
                break;
            } catch (Exception ex) {
                Log.e(TAG, "initVolume retryTimes:" + retryVolumeTimes + "," + ex.getMessage(), ex);
                if (retryVolumeTimes == 2) {
                    UIUtils.showDialog(getActivity(),R.string.warning,ex.getMessage());
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            retryVolumeTimes++;
        }

        retryVolumeTimes = 0;
    }

    /**
     * Levels are stored on the calling thread, and the bar range is set on the UI thread. For
     * example, a count of 8 gives ticks 1 to 8 before the pin is placed.
     */
    private void updateVolume(int levelModeCount, int levelIndexRight, int levelIndexLeft) {
        mLeftLevel = levelIndexLeft;
        mRightLevel = levelIndexRight;

        if (getActivity() == null || myHandler == null) return;

        myHandler.post(() -> {
            mVolume.setTickStart(1);
            mVolume.setTickEnd(levelModeCount);
            updateVolume();
        });
    }

    /**
     * Shows the level of the current ear and copies it to the row in memory without saving it.
     */
    private void updateVolume() {
        if (isCurrentRightMode()) {
            mVolume.setOnRangeBarChangeListener(null);
            mVolume.setSeekPinByIndex(mRightLevel);
            mVolume.setOnRangeBarChangeListener(this);
            mEqEntities.get(mCurrentModeNum).setVolume(mRightLevel);
        } else {
            mVolume.setOnRangeBarChangeListener(null);
            mVolume.setSeekPinByIndex(mLeftLevel);
            mVolume.setOnRangeBarChangeListener(this);
            mEqEntities.get(mCurrentModeNum).setVolume(mLeftLevel);
        }
    }

    /**
     * Both levels go in one command, left first, each cast to a byte.
     */
    private void changeVolumeBySeek() {
        Log.i(TAG, "mLeftLevel:" + mLeftLevel + " , mRightLevel:" + mRightLevel);
        byte[] volume = new byte[2];
        volume[0] = (byte) mLeftLevel;
        volume[1] = (byte) mRightLevel;
        try {
            AutoConnectSPP.getDevObjSPP().send_HA_HA_command("Set_Level_Index", true, HA_Commands.SetGet_Level_Index, volume);
        } catch (Exception e) {
            UIUtils.showDialog(getActivity(),R.string.warning,e.getMessage());
        }
    }

    /**
     * The reply must hold at least 40 bytes: four leading bytes, eighteen left values at 4 to 21,
     * and eighteen right values at 22 to 39. A shorter reply counts as a failed attempt and is
     * retried.
     */
    private void initEqTable() {
        while (retryEqTimes < 3) {
            try {
                byte[] b = dev.send_HA_HA_command("Get_User_EQ_Table", false, HA_Commands.SetGet_User_EQ_Table);
                Log.i(TAG, "Get_User_EQ_Table=" + Utils.toHexString(b, -1));
                Log.i(TAG, "Get_User_EQ_Table_length=" + b.length);

                if (b.length < 40)
                    throw new Exception("Response Data Error");

                StringBuilder log_eq_l = new StringBuilder("_eq_l=");
                for (int i = 0; i < _eq_l.length; i += 1) {
                    _eq_l[i] = b[4 + i];
                    log_eq_l.append(_eq_l[i] + ",");
                }
                StringBuilder log_eq_r = new StringBuilder("_eq_r=");
                for (int i = 0; i < _eq_r.length; i += 1) {
                    _eq_r[i] = b[4 + 18 + i];
                    log_eq_r.append(_eq_r[i] + ",");
                }
                Log.i(TAG, log_eq_l.toString());
                Log.i(TAG, log_eq_r.toString());

                showEqTable();

                break;
            } catch (Exception ex) {
                Log.e(TAG, "initEqTable retryTimes:" + retryEqTimes + "," + ex.getMessage(), ex);
                if (retryEqTimes == 2) {
                    UIUtils.showDialog(getActivity(),R.string.warning,ex.getMessage());
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            retryEqTimes++;
        }

        retryEqTimes = 0;

    }

    /**
     * The write block is raised before posting and dropped only after the controls are updated. If
     * no activity is attached, nothing is posted and the block stays on, so edits are not sent.
     */
    private void showEqTable() {
        _is_showing_option = true;
        if (getActivity() != null) {
            myHandler.post(() -> {
                if (isCurrentRightMode()) {
                    setRightEqTable();
                } else {
                    setLeftEqTable();
                }
                _is_showing_option = false;
            });
        }
    }

    private void setRightEqTable() {
        setEqTable(_eq_r);
    }

    private void setLeftEqTable() {
        setEqTable(_eq_l);
    }

    /**
     * Adds DEFAULT_CENTER to the given array in place, so a device value of -2 becomes progress 3,
     * and _eq_l or _eq_r then holds slider-scale values. The result replaces all eighteen bands of
     * the current row, which is then shown and saved.
     */
    private void setEqTable(int[] eqTable) {
        if (eqTable == null || eqTable.length != 18)
            return;
        for (int i = 0; i < eqTable.length; i++) {
            eqTable[i] += DEFAULT_CENTER;
        }
        EqEntity entity = mEqEntities.get(mCurrentModeNum);
        entity.setOverall(eqTable[0]);
        entity.setKhz0(eqTable[1]);

        entity.setKhz500(eqTable[2]);
        entity.setKhz1000(eqTable[3]);
        entity.setKhz1500(eqTable[4]);
        entity.setKhz2000(eqTable[5]);
        entity.setKhz2500(eqTable[6]);
        entity.setKhz3000(eqTable[7]);
        entity.setKhz3500(eqTable[8]);
        entity.setKhz4000(eqTable[9]);
        entity.setKhz4500(eqTable[10]);
        entity.setKhz5000(eqTable[11]);
        entity.setKhz5500(eqTable[12]);
        entity.setKhz6000(eqTable[13]);
        entity.setKhz6500(eqTable[14]);
        entity.setKhz7000(eqTable[15]);
        entity.setKhz7500(eqTable[16]);
        entity.setKhz8000(eqTable[17]);
        bindProgress(entity);
        updateDbEntity(entity);
    }

    /**
     * Turns the row back into device scale: negatives are raised to 0 first, then DEFAULT_CENTER
     * is subtracted, so 8 becomes 3 and 0 becomes -5. The row is saved even if the send fails.
     */
    private void writeEqTable() {
        EqEntity entity = mEqEntities.get(mCurrentModeNum);

        int[] eqTable = new int[18];
        eqTable[0] = entity.getOverall();
        eqTable[1] = entity.getKhz0();

        eqTable[2] = entity.getKhz500();
        eqTable[3] = entity.getKhz1000();
        eqTable[4] = entity.getKhz1500();
        eqTable[5] = entity.getKhz2000();
        eqTable[6] = entity.getKhz2500();
        eqTable[7] = entity.getKhz3000();
        eqTable[8] = entity.getKhz3500();
        eqTable[9] = entity.getKhz4000();
        eqTable[10] = entity.getKhz4500();
        eqTable[11] = entity.getKhz5000();
        eqTable[12] = entity.getKhz5500();
        eqTable[13] = entity.getKhz6000();
        eqTable[14] = entity.getKhz6500();
        eqTable[15] = entity.getKhz7000();
        eqTable[16] = entity.getKhz7500();
        eqTable[17] = entity.getKhz8000();
        for (int i = 0; i < eqTable.length; i++) {
            if (eqTable[i] < 0) eqTable[i] = 0;
            eqTable[i] -= DEFAULT_CENTER;
        }

        updateDbEntity(entity);
        try {
            sendWriteEqTableCommand(eqTable);
        } catch (Exception e) {
            UIUtils.showDialog(getActivity(),R.string.warning,e.getMessage());
        }
    }

    /**
     * Selects the ear with 2 for right and 1 for left, then sends a 36-byte table with the left
     * half first. The edited side comes from eqTable and the other side from the stored array for
     * that ear.
     */
    private void sendWriteEqTableCommand(int[] eqTable) throws Exception {
        if (_is_showing_option) return;
        int left_right = isCurrentRightMode() ? 2 : 1;

        byte[] b = new byte[1];
        b[0] = (byte) left_right;
        AutoConnectSPP.getDevObjSPP().send_HA_HA_command("Set_User_EQ_Switch", true, HA_Commands.SetGet_User_EQ_Switch, b);

        b = new byte[36];
        if (isCurrentRightMode()) {
            for (int i = 0; i < 18; i += 1) {
                b[0 + i] = (byte) _eq_l[i];
            }

            for (int i = 0; i < 18; i += 1) {
                b[18 + i] = (byte) eqTable[i];
            }
        } else {
            for (int i = 0; i < 18; i += 1) {
                b[0 + i] = (byte) eqTable[i];
            }

            for (int i = 0; i < 18; i += 1) {
                b[18 + i] = (byte) _eq_r[i];
            }
        }
        AutoConnectSPP.getDevObjSPP().send_HA_HA_command("Set_User_EQ_Table", true, HA_Commands.SetGet_User_EQ_Table, b);
    }


    /**
     * Called from initBluetooth's background task. It clears the handler queue, loads device state
     * if connected and queues the matching view. The loading dialog is closed one second later,
     * even when this throws.
     */
    void showConnectionInfo() {
        try {
            isConnected = AutoConnectSPP.isConnected();
            String info = AutoConnectSPP.getDevObjSPP().getDevice().getName() + "\r\n" +
                    AutoConnectSPP.getDevObjSPP().getDevice().getAddress();
            Log.i(TAG, "isConnected:" + isConnected + ", info:" + info);
            myHandler.removeCallbacksAndMessages(null);
            if (isConnected) {
                initBluetoothInfo();
                myHandler.sendEmptyMessage(MSG_CONNECTED);
            } else {
                myHandler.sendEmptyMessage(MSG_DISCONNECTED);
            }
        } catch (Exception e) {
            Log.e(TAG, "showConnectionInfo Exception:" + e);
        }
        myHandler.sendEmptyMessageDelayed(MSG_HIDE_LOADING, 1000);
    }


    /**
     * Marks both ears as waiting and shows the overlay; the buttons' enabled states are left as
     * they were.
     */
    private void showDisconnectedView() {
        mRootView.findViewById(R.id.disconnected_view).setVisibility(View.VISIBLE);

        mRightEarArea.setBackgroundResource(R.drawable.round_bg_not_select);
        TextView mRightEarUseV = mRightEarArea.findViewById(R.id.bt_right_ear);
        mRightEarUseV.setText(R.string.main_config_wait);
        mRightEarArea.findViewById(R.id.bt_right_ear).setBackgroundResource(R.drawable.round_button_bg_not_select);

        mLeftEarArea.setBackgroundResource(R.drawable.round_bg_not_select);
        TextView mLeftEarUseV = mLeftEarArea.findViewById(R.id.bt_left_ear);
        mLeftEarUseV.setText(R.string.main_config_wait);
        mLeftEarArea.findViewById(R.id.bt_left_ear).setBackgroundResource(R.drawable.round_button_bg_not_select);
    }

    private void hideDisconnectedView() {
        mRootView.findViewById(R.id.disconnected_view).setVisibility(View.INVISIBLE);
    }

    /**
     * Called through the ISPPConnect registration. The queue is cleared first so stale messages do
     * not override this state, and loading starts only if no check is running.
     */
    @Override
    public void connected() {
        Log.i(TAG, "connected()");
        myHandler.removeCallbacksAndMessages(null);
        myHandler.sendEmptyMessage(MSG_SHOW_LOADING);
        myHandler.sendEmptyMessage(MSG_CONNECTED);
        if (!isChecking) {
            initBluetooth(false);
        }
    }

    @Override
    public void onNotify(byte[] data) {
        // Bytes 3 and 4 are read, so at least 5 bytes are required. Only Level_Up and Level_Down
        // notifies carry level indexes.
        if (data == null || data.length < 5) return;
        // The levels are taken as plain bytes from the notify, and the bar is updated on the UI
        // thread.
        if (data[1] == HA_Commands.Level_Up || data[1] == HA_Commands.Level_Down) {
            mLeftLevel = data[3];
            mRightLevel = data[4];
            Log.i(TAG, "onNotify_level_index_left=" + mLeftLevel);
            Log.i(TAG, "onNotify_level_index_right=" + mRightLevel);

            myHandler.post(this::updateVolume);
        }
    }

    /**
     * Ignored while a check is running. Otherwise the link is closed, state is reset, the overlay
     * is shown and checking restarts without reloading the device.
     */
    @Override
    public void disConnected() {
        Log.i(TAG, "disConnected");
        if (!isChecking) {
            isConnected = false;
            release();
            myHandler.removeMessages(MSG_DISCONNECTED);
            myHandler.sendEmptyMessage(MSG_DISCONNECTED);
            initBluetooth(true);
        }
    }

    /**
     * Handled on a worker because the refresh queries the device and sleeps between tries.
     */
    @Override
    public void onConnectStateChanged(final byte[] data) {
        Log.i(TAG, "onConnectStateChanged");
        if (myHandler != null) {
            WorkerUtils.submitSingleSubThread(new Runnable() {
                @Override
                public void run() {
                    refreshConnectState(data);
                }
            });
        }
    }

    private void refreshConnectState(byte[] data) {
        // This runs on the WorkerUtils thread, so the ear query and its retry sleeps stay off the
        // main thread. The side choice is reset to follow the device report.
        retryEarTimes = 0;
        if (dev != null) {
            mCurrentSelectedIsChanged = false;
            // The state-change listener is detached during the query so it is not called again
            // while the ears are being read. It is attached again before volume and EQ are
            // reloaded for the reported side.
            dev.setOnConnectStateChange(null);
            initEarConnectState();
            dev.setOnConnectStateChange(this);
            changeSelectedEar();
        }
    }

    /**
     * Codes other than the four listed are only logged.
     */
    private void switchMessage(Message msg) {
        Log.i(TAG, "msg:" + msg.what);
        switch (msg.what) {
            case MSG_CONNECTED:
                doConnected();
                break;
            case MSG_SHOW_LOADING:
                showLoadingDialog();
                break;
            case MSG_HIDE_LOADING:
                hideLoadingDialog();
                break;
            case MSG_DISCONNECTED:
                doDisconnected();
                break;
        }
    }

    private void doDisconnected() {
        showDisconnectedView();
    }

    private void doConnected() {
        hideDisconnectedView();
    }


    /**
     * True only when a connection is known and no check is running.
     */
    public boolean dispatchTouchEvent() {
        return !isChecking && isConnected;
    }

    /**
     * Reuses an existing dialog and makes it non-cancelable, so the user waits for the load.
     */
    private void showLoadingDialog() {
        if (getActivity() == null) return;
        if (mDialog == null) {
            mDialog = new Dialog(getActivity());
        }
        mDialog.setCancelable(false);
        mDialog.setContentView(R.layout.loading_dialog);
        mDialog.create();
        mDialog.show();
    }

    /**
     * The reference is cleared so the next show builds a new dialog.
     */
    private void hideLoadingDialog() {
        if (mDialog != null && !isDetached()) {
            mDialog.cancel();
            mDialog = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "-------------------------onDestroy()-------------------------");
        release();
        // release() drops the pending hide message, so a showing loading dialog is closed here.
        hideLoadingDialog();
    }

    /**
     * Resetting isInited lets the next connection read the device again, and clearing the queue
     * drops any view messages and posted UI updates still waiting.
     */
    private void release() {
        isConnected = false;
        if (myHandler != null) {
            myHandler.removeCallbacksAndMessages(null);
        }
        AutoConnectSPP.getDefault().stopChecking();
        AutoConnectSPP.closeSPP();
        dev = null;
        isInited = false;
        isChecking = false;
    }

    /**
     * Holds the fragment weakly so queued messages do not keep it alive; messages that arrive
     * after it is collected are dropped.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<MainConfigFragment> mWeakReference;

        public MyHandler(MainConfigFragment fragment) {
            mWeakReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            Log.i(TAG, "handleMessage:" + msg.what);
            if (mWeakReference.get() != null) {
                mWeakReference.get().switchMessage(msg);
            }
        }
    }

}
