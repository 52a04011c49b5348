// The start of each activity with the stand-in aid; see README, "Start it".
package com.melvitix.audiocontrol.standin;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvitix.audiocontrol.AutoConnectSPP;
import com.melvitix.audiocontrol.MainActivity;
import com.melvitix.audiocontrol.MainActivity2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: runs one of the app's activities on Robolectric, the phone here, with the stand-in
 * aid paired and linked, lets it connect and read the aid, then prints what the screen shows and
 * writes a screenshot to target/start/. The README names the command for each activity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private HearingAid aid;

    @Test
    public void mainActivity() throws Exception {
        start(MainActivity.class);
    }

    @Test
    public void mainActivity2() throws Exception {
        start(MainActivity2.class);
    }

    @After
    public void stop() throws Exception {
        Phone.shutDown(aid);
    }

    private void start(Class<? extends Activity> activityClass) throws Exception {
        aid = Phone.pairAid();
        Activity activity = Robolectric.buildActivity(activityClass).setup().get();
        Phone.allowPermissions(activity);
        Phone.waitUntil(AutoConnectSPP::isConnected, 5000);
        Phone.finishBackgroundWork();
        Phone.pass(2000);

        View screen = activity.getWindow().getDecorView();
        System.out.println("---- " + activityClass.getSimpleName() + " shows:");
        print(screen, "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("---- and a dialog over it:");
            print(dialog.getWindow().getDecorView(), "");
        }

        File png = new File("target/start/" + activityClass.getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("---- screenshot: " + png.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException generatedId) {
                line.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText().toString().replace("\r\n", " | ")).append('"');
        }
        if (!view.isEnabled()) {
            line.append(" (disabled)");
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
