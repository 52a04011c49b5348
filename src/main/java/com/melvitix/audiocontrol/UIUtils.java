/*
 * Static UI helpers: number labels for a spinner, the progress bar and up arrow of the current
 * activity, and a modal message dialog. The activity helpers return silently on null or on an
 * activity of the wrong type.
 */
package com.melvitix.audiocontrol;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class UIUtils {
    public static void initSpinnerItem(Activity ac, Spinner spinner, int count){
        initSpinnerItem(ac, spinner, count, false);
    }

    /**
     * Labels run from 0 to count-1, or from 1 to count when isBeginOne is set; for example, count
     * 3 with isBeginOne gives 1, 2, 3, and the first label is selected.
     */
    public static void initSpinnerItem(Activity ac, Spinner spinner, int count, boolean isBeginOne){
        if(ac == null){
            return;
        }

        if(spinner == null)
            return;

        String[] items = new String[count];
        int i;
        for(i = 0; i < count; ++i){
            items[i] = String.valueOf(i + (isBeginOne ? 1 : 0));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(ac,
                android.R.layout.simple_spinner_dropdown_item, items);

        spinner.setAdapter(adapter);
        spinner.setSelection(0);
    }

    public static void showProgressBar(Activity ac, boolean isHide){
        if(ac == null){
            return;
        }

        // Only MainActivity has this progress bar; any other activity is ignored.
        if(!(ac instanceof MainActivity)){
            return;
        }

        MainActivity mainActivity = (MainActivity)ac;
        mainActivity.showProgressBar(isHide);
    }

    public static void setDisplayHomeAsUpEnabled(Activity ac, boolean isEnable){
        if(ac == null){
            return;
        }

        if(!(ac instanceof AppCompatActivity)){
            return;
        }

        AppCompatActivity appCompatActivity = (AppCompatActivity)ac;
        // Null when no toolbar or action bar is attached, so the call is skipped.
        if(appCompatActivity.getSupportActionBar() == null)
            return;

        appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(isEnable);
    }

    /**
     * title is a string resource id and description is plain text. The dialog cannot be cancelled
     * by back or by an outside touch, so only its button closes it.
     */
    public static void showDialog(Context mContext, int title, String description) {
        final Dialog dialog = new Dialog(mContext, R.style.Theme_AppCompat_DayNight_Dialog);
        // Must come before setContentView, which Android requires for window features.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog);
        TextView text_dialog_title = dialog.findViewById(R.id.text_dialog_title);
        TextView text_dialog_message = dialog.findViewById(R.id.text_dialog_message);
        text_dialog_title.setText(mContext.getResources().getString(title));
        text_dialog_message.setText(description);
        Button btn_dialog = dialog.findViewById(R.id.btn_dialog);
        btn_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
