/*
 * Hosts a single MainConfigFragment and shows it only once the Bluetooth and location permissions
 * are held. It is shown at once from onCreate when nothing is missing, and otherwise from
 * onRequestPermissionsResult when nothing was refused. showFragment sets mConfigFragment, which
 * dispatchTouchEvent then consults before every touch reaches the views, so the fragment can
 * swallow touches. Refusals produce a toast and an error dialog instead of the fragment.
 */
package com.melvitix.audiocontrol;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.melvitix.audiocontrol.func.MainConfigFragment;

import java.util.ArrayList;
import java.util.List;

public class MainActivity2 extends AppCompatActivity {
    private static final String TAG = "MainActivity2";
    private static final String MAIN_TAG = "main";
    private static final int REQUEST_CODE_PERMISSIONS = 123;

    String[] _app_permissions = new String[] {
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Null until showFragment runs; while null, touches pass through unfiltered.
     */
    private MainConfigFragment mConfigFragment;

    /**
     * 初始化
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main2);

        // When permissions are missing, the fragment is shown later, from
        // onRequestPermissionsResult.
        if(requestPermission()){
            showFragment();
        }
    }

    private void showFragment() {
        //配置
        Fragment fragmentMainConfig = getSupportFragmentManager().findFragmentByTag(MAIN_TAG);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (fragmentMainConfig == null) {
            mConfigFragment = MainConfigFragment.newInstance();
            transaction.add(R.id.main_fragment, mConfigFragment, MAIN_TAG);
        } else {
            if (fragmentMainConfig instanceof MainConfigFragment) {
                mConfigFragment = (MainConfigFragment) fragmentMainConfig;
                transaction.show(mConfigFragment);
            } else {
                // Anything else held under the same tag is replaced, so after this commit the tag
                // names a MainConfigFragment.
                transaction.remove(fragmentMainConfig);
                mConfigFragment = MainConfigFragment.newInstance();
                transaction.add(R.id.main_fragment, mConfigFragment, MAIN_TAG);
            }
        }
        // Does not throw if the activity's state was already saved, for example when the
        // permission result arrives late, but such a change can be lost on restore.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Returns true when every listed permission is held; otherwise it asks for only the missing
     * ones and returns false.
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
            StringBuilder deny = new StringBuilder();
            for(int i = 0; i < grantResults.length; ++i) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {//已授权
                    Log.i(TAG, "PERMISSION_GRANTED=" + permissions[i]);
                } else {
                    Log.i(TAG, "PERMISSION_DENY=" + permissions[i]);
                    deny.append(permissions[i]).append("\r\n");
                }
            }

            //如果有权限被拒绝的情况
            // A cancelled request gives empty arrays, and nothing was granted.
            if (deny.length() > 0 || grantResults.length == 0) {
                // Denial and cancellation both end here, so the fragment is not shown; after a
                // cancel the dialog text is only the header.
                Toast.makeText(this, R.string.open_permission, Toast.LENGTH_SHORT).show();
                showError(new Exception("PERMISSION_DENY\r\n" + deny.toString()));
            }else{
                showFragment();
            }
        }
    }

    /**
     * 统一分发消息
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When the fragment's check returns false, the event is dropped before any view sees it.
        if (mConfigFragment != null && !mConfigFragment.dispatchTouchEvent()) {
            //拦截事件
            return false;
        }

        return super.dispatchTouchEvent(ev);
    }

    public void showError(Exception ex) {
        Log.e(TAG, ex.getMessage(), ex);
        UIUtils.showDialog(this, R.string.warning, ex.getMessage());
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "-------------------------FirstFragment.onResume()-------------------------");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
