package com.melvitix.audiocontrol;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.melvitix.audiocontrol.func.FirstFragment;
import com.melvitix.audiocontrol.standin.HearingAid;
import com.melvitix.audiocontrol.standin.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/** Runs the app on the phone with the stand-in aid paired and linked, and ends it after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class WithAid {
    protected HearingAid aid;

    @Before
    public void pairAid() throws Exception {
        aid = Phone.pairAid();
    }

    @After
    public void shutDown() throws Exception {
        Phone.shutDown(aid);
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        assertTrue("the screen did not get there in time", Phone.waitUntil(condition, 8000));
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** MainActivity with the start page showing the linked aid. */
    protected MainActivity startMain() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.allowPermissions(activity);
        waitFor(() -> text(activity.getWindow().getDecorView(), R.id.textview_connection_status).equals("Connected"));
        return activity;
    }

    protected static NavHostFragment navHost(MainActivity activity) {
        return (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
    }

    protected static int destination(MainActivity activity) {
        return navHost(activity).getNavController().getCurrentDestination().getId();
    }

    protected static Fragment page(MainActivity activity) {
        return navHost(activity).getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** Taps a start page button and waits until its page is shown. */
    protected static View openPage(MainActivity activity, int buttonId, int destinationId) throws InterruptedException {
        activity.findViewById(buttonId).performClick();
        waitFor(() -> destination(activity) == destinationId && page(activity) != null && page(activity).getView() != null);
        return page(activity).getView();
    }

    /**
     * Waits until the page has gone back to the start page. It reads the shown fragment, which only
     * the main thread changes, not the NavController, which a page's leave path changes from the
     * app's reader thread.
     */
    protected static void waitForStartPage(MainActivity activity) throws InterruptedException {
        waitFor(() -> page(activity) instanceof FirstFragment);
    }

    /** A finger put down, moved or lifted at a point of the view, given as fractions of its size. */
    protected static boolean touch(Activity activity, View view, int action, float x, float y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        MotionEvent event = MotionEvent.obtain(0, 0, action, at[0] + x * view.getWidth(), at[1] + y * view.getHeight(), 0);
        return activity.dispatchTouchEvent(event);
    }
}
