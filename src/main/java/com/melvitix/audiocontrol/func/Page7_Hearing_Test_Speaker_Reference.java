/*
 * Shows ten left and ten right reference values read from the device held by AutoConnectSPP, in
 * read-only text fields. onViewCreated binds the fields, registers this fragment as the device's
 * notify listener and starts a background thread that reads the channel mode and sends the
 * reference query. Packets carrying that command byte arrive in onNotify, which fills the left or
 * right array and posts show_option to the UI thread to render them. A lost connection or a
 * test-mode packet navigates back to the first screen.
 */
package com.melvitix.audiocontrol.func;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.melvitix.audiocontrol.AutoConnectSPP;
import com.melvitix.audiocontrol.DevObjSPP;
import com.melvitix.audiocontrol.INotifyListener;
import com.melvitix.audiocontrol.R;
import com.melvitix.audiocontrol.UIUtils;
import com.melvitix.audiocontrol.Utils;

public class Page7_Hearing_Test_Speaker_Reference extends Fragment implements INotifyListener
{
    static String TAG = "AW_HA";

    DevObjSPP _dev;

    /**
     * Field arrays and value arrays are parallel: field i shows value i, and show_option relies on
     * both pairs having the same length of ten.
     */
    EditText[] _editTextNumberSigned_htsr_l = new EditText[10];
    EditText[] _editTextNumberSigned_htsr_r = new EditText[10];

    /**
     * Filled from signed packet bytes, so each value lies in -128..127; entries not covered by a
     * packet keep their previous value, initially zero.
     */
    int[] _htsr_l = new int[10];
    int[] _htsr_r = new int[10];

    /**
     * Starts true and is reset to false in show_option's finally, so it is true only before the
     * first render and while a render runs.
     */
    boolean _is_showing_option = true;
    /**
     * Set from the channel settings reply; when true, onNotify makes both value arrays the same
     * array object.
     */
    boolean _is_stereo= false;


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        Log.i(TAG, "-------------------------Page7_Hearing_Test_Speaker_Reference.onViewCreated()-------------------------");

        try
        {
            // Layout ids numbered 1..10 map to array indexes 0..9.
            _editTextNumberSigned_htsr_l[0] = view.findViewById(R.id.editTextNumberSigned_htsr_l_1);
            _editTextNumberSigned_htsr_l[1] = view.findViewById(R.id.editTextNumberSigned_htsr_l_2);
            _editTextNumberSigned_htsr_l[2] = view.findViewById(R.id.editTextNumberSigned_htsr_l_3);
            _editTextNumberSigned_htsr_l[3] = view.findViewById(R.id.editTextNumberSigned_htsr_l_4);
            _editTextNumberSigned_htsr_l[4] = view.findViewById(R.id.editTextNumberSigned_htsr_l_5);
            _editTextNumberSigned_htsr_l[5] = view.findViewById(R.id.editTextNumberSigned_htsr_l_6);
            _editTextNumberSigned_htsr_l[6] = view.findViewById(R.id.editTextNumberSigned_htsr_l_7);
            _editTextNumberSigned_htsr_l[7] = view.findViewById(R.id.editTextNumberSigned_htsr_l_8);
            _editTextNumberSigned_htsr_l[8] = view.findViewById(R.id.editTextNumberSigned_htsr_l_9);
            _editTextNumberSigned_htsr_l[9] = view.findViewById(R.id.editTextNumberSigned_htsr_l_10);
            _editTextNumberSigned_htsr_r[0] = view.findViewById(R.id.editTextNumberSigned_htsr_r_1);
            _editTextNumberSigned_htsr_r[1] = view.findViewById(R.id.editTextNumberSigned_htsr_r_2);
            _editTextNumberSigned_htsr_r[2] = view.findViewById(R.id.editTextNumberSigned_htsr_r_3);
            _editTextNumberSigned_htsr_r[3] = view.findViewById(R.id.editTextNumberSigned_htsr_r_4);
            _editTextNumberSigned_htsr_r[4] = view.findViewById(R.id.editTextNumberSigned_htsr_r_5);
            _editTextNumberSigned_htsr_r[5] = view.findViewById(R.id.editTextNumberSigned_htsr_r_6);
            _editTextNumberSigned_htsr_r[6] = view.findViewById(R.id.editTextNumberSigned_htsr_r_7);
            _editTextNumberSigned_htsr_r[7] = view.findViewById(R.id.editTextNumberSigned_htsr_r_8);
            _editTextNumberSigned_htsr_r[8] = view.findViewById(R.id.editTextNumberSigned_htsr_r_9);
            _editTextNumberSigned_htsr_r[9] = view.findViewById(R.id.editTextNumberSigned_htsr_r_10);

            // The listener is registered before init_option starts the queries, so replies reach
            // onNotify.
            _dev = AutoConnectSPP.getDevObjSPP();
            _dev.setINotifyListener(this);

            Activity act = getActivity();
            if (act != null)
            {
                act.setTitle(R.string.page7_htsr);
                UIUtils.setDisplayHomeAsUpEnabled(act, true);
            }

            // Runs last because show_option writes into the fields bound above.
            init_option();
        } catch (Exception e)
        {
            Log.e(TAG, e.getMessage(), e);
            UIUtils.showDialog(getActivity(), R.string.warning, e.getMessage());
        }
    }

    @Override
    public void disConnected()
    {
        try
        {
            Log.i(TAG, "Page7_Hearing_Test_Speaker_Reference_disConnected");
            // Any navigation failure, such as a detached fragment, is only logged.
            NavHostFragment.findNavController(Page7_Hearing_Test_Speaker_Reference.this).navigate(R.id.action_page7_Hearing_Test_Speaker_Reference_to_FirstFragment);
        } catch (Exception e)
        {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onNotify(byte[] data)
    {
        // The test-mode check runs before parsing and leaves the page instead of reading the
        // packet.
        if (_dev.isHearTuningMPTestON(data))
        {
            disConnected();
            return;
        }

        try
        {
            // Byte 1 holds the command and byte 3 the side (1 right, 0 left); any other side value
            // changes nothing but still refreshes the display.
            if (data[1] == HA_Commands.Get_Hearing_Test_Speaker_Reference)
            {
                if (data[3] == 1)
                {
                    // Payload starts at byte 7 and stops at the packet end or after ten values; a
                    // 12-byte packet fills only indexes 0..4 from bytes 7..11.
                    for (int i = 7, cnt = 0; i < data.length && cnt < _htsr_r.length; i++, cnt++)
                    {
                        _htsr_r[cnt] = data[i];
                        // In stereo this aliases _htsr_l to _htsr_r, so both rows show the same
                        // values and later writes to either array reach both.
                        if (_is_stereo)_htsr_l=_htsr_r;
                    }

                } else if (data[3] == 0)
                {
                    for (int i = 7, cnt = 0; i < data.length && cnt < _htsr_l.length; i++, cnt++)
                    {
                        _htsr_l[cnt] = data[i];
                        if (_is_stereo)_htsr_r=_htsr_l;
                    }
                }

                // If the fragment is detached, getActivity returns null and the exception is
                // caught and logged below.
                getActivity().runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        show_option();
                    }
                });

            }
        } catch (Exception e)
        {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    void init_option()
    {
        try
        {
            // enableBtn(false) here and enableBtn(true) in init_option_ing's finally bracket the
            // device queries.
            enableBtn(false);

            // Device commands run off the UI thread; results return to the UI only through
            // runOnUiThread.
            Thread t = new Thread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        init_option_ing();
                    } catch (Exception e)
                    {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            });
            t.start();
        } catch (Exception e)
        {
            Log.e(TAG, e.getMessage(), e);
            // The thread never started, so the flag is restored here rather than by
            // init_option_ing.
            enableBtn(true);

            UIUtils.showDialog(getActivity(), R.string.warning, e.getMessage());
        }
    }

    void init_option_ing()
    {
        try
        {
            byte[] r = _dev.send_HA_Device_command("GET_DEVICE_CHANNEL_SETTINGS", HA_Commands.GET_DEVICE_CHANNEL_SETTINGS);
            // A zero at byte 3 of the reply selects stereo; this must be set before the reference
            // packet is parsed in onNotify.
            _is_stereo = r[3] == 0;
            Log.i(TAG, "_is_stereo=" + _is_stereo);

            // The returned bytes are only logged; the displayed values come from onNotify.
            r = _dev.send_HA_HA_command("Get_Hearing_Test_Speaker_Reference", false, HA_Commands.Get_Hearing_Test_Speaker_Reference);
            Log.i(TAG, "Get_Hearing_Test_Speaker_Reference=" + Utils.toHexString(r, -1));
            Log.i(TAG, "Get_Hearing_Test_Speaker_Reference=" + r.length);
        } catch (Exception e)
        {
            Log.e(TAG, e.getMessage(), e);
            final String message = e.getMessage();
            getActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    UIUtils.showDialog(getActivity(), R.string.warning, message);
                }
            });
        } finally
        {
            // Runs on success and failure alike, so enableBtn(true) always follows a query
            // attempt.
            getActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    enableBtn(true);
                }
            });
        }
    }

    void show_option()
    {
        try
        {
            Activity act = getActivity();
            // Skips rendering when the fragment is no longer attached.
            if (act == null) return;

            _is_showing_option = true;

            for (int i = 0; i < _editTextNumberSigned_htsr_l.length; i++)
            {
                _editTextNumberSigned_htsr_l[i].setText(String.valueOf(_htsr_l[i]));
                // TYPE_NULL stops the soft keyboard from opening, which keeps the fields
                // display-only.
                _editTextNumberSigned_htsr_l[i].setInputType(InputType.TYPE_NULL);
            }

            for (int i = 0; i < _editTextNumberSigned_htsr_r.length; i++)
            {
                _editTextNumberSigned_htsr_r[i].setText(String.valueOf(_htsr_r[i]));
                _editTextNumberSigned_htsr_r[i].setInputType(InputType.TYPE_NULL);
            }

        } catch (Exception e)
        {
            Log.e(TAG, e.getMessage(), e);
            enableBtn(true);

            UIUtils.showDialog(getActivity(), R.string.warning, e.getMessage());
        } finally
        {
            _is_showing_option = false;
        }
    }

    void enableBtn(boolean enable)
    {
        // Passes the flag straight to UIUtils.showProgressBar.
        UIUtils.showProgressBar(getActivity(), enable);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "-------------------------Page7_Hearing_Test_Speaker_Reference.onCreate()-------------------------");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        Log.i(TAG, "-------------------------Page7_Hearing_Test_Speaker_Reference.onCreateView()-------------------------");
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_page7_htsr, container, false);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Log.i(TAG, "-------------------------Page7_Hearing_Test_Speaker_Reference.onResume()-------------------------");

        // Returning to the page after the link dropped navigates away at once.
        if (!AutoConnectSPP.isConnected()) disConnected();
    }
}
