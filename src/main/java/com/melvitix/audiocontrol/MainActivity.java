/*
 * Hosts the main layout with its toolbar and progress bar, asks for the Bluetooth and location
 * permissions it does not yet hold as soon as it is created, and shows a dialog listing any the
 * user refuses. The progress bar is toggled from outside through showProgressBar, which
 * UIUtils.showProgressBar calls. When the activity is destroyed it calls stopChecking on
 * AutoConnectSPP.getDefault() and then AutoConnectSPP.closeSPP(); the other lifecycle callbacks
 * only log.
 */
package com.melvitix.audiocontrol;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    static String TAG = "AW_HA";
    /**
     * Request code attached to the permission request; onRequestPermissionsResult ignores results
     * that carry any other value.
     */
    int REQUEST_CODE_PERMISSIONS = 123;
    /**
     * requestPermission checks these one by one, and only those not yet granted go into the system
     * request.
     */
    String[] _app_permissions = new String[] {
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    ProgressBar _progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "-------------------------MainActivity.onCreate()-------------------------");

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The toolbar's navigation icon acts like the system back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        //加载进度条
        _progressBar = findViewById(R.id.progressBar);
        // Does not block: when something is missing, the user's answer arrives later in
        // onRequestPermissionsResult.
        requestPermission();
    }

    public void showProgressBar(boolean isHide) {
        // True hides the bar with GONE, so it takes no layout space; false shows it.
        _progressBar.setVisibility(isHide ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns true when all four permissions are already held; otherwise it opens the system
     * dialog for the missing ones and returns false. For example, with only the two location
     * permissions missing, the request array holds just those two.
     */
    private boolean requestPermission() {
        List<String> permissionList = new ArrayList<>();
        for(String permission : _app_permissions) {
            int hasPermission = ContextCompat.checkSelfPermission(this, permission);
            if(hasPermission != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }

        if(permissionList.size() > 0) {
            ActivityCompat.requestPermissions(this, permissionList.toArray(new String[0]), REQUEST_CODE_PERMISSIONS);
            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            StringBuffer deny = new StringBuffer();
            // permissions and grantResults are parallel arrays, read with the same index.
            for(int i = 0; i < grantResults.length; ++i) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {//已授权
                    Log.i(TAG, "PERMISSION_GRANTED=" + permissions[i]);
                } else {
                    Log.i(TAG, "PERMISSION_DENY=" + permissions[i]);
                    // Each denied name ends with CRLF so the dialog shows one per line.
                    deny.append(permissions[i]).append("\r\n");
                }
            }

            //如果有权限被拒绝的情况
            if (deny.length() > 0) {
                showError(new Exception("PERMISSION_DENY\r\n" + deny.toString()));
            }
        }
    }

    public void showError(Exception ex) {
        Log.e(TAG, ex.getMessage(), ex);
        UIUtils.showDialog(this, R.string.warning, ex.getMessage());
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "-------------------------MainActivity.onStart()-------------------------");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "-------------------------MainActivity.onStop()-------------------------");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "-------------------------MainActivity.onDestroy()-------------------------");
        AutoConnectSPP.getDefault().stopChecking();
        AutoConnectSPP.closeSPP();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "-------------------------MainActivity.onPause()-------------------------");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "-------------------------MainActivity.onResume()-------------------------");
    }
}
