/*
 * Checks what screens get from BaseActivity, using a minimal subclass, Screen: the theme chosen by
 * the THEME_WHITE setting, where the screen's own layout is placed, a swipe from the left edge
 * that finishes the screen, and RxPermissions answers delivered through the activity. start()
 * saves the setting before building a fresh activity, so the value is already in place when the
 * activity is created.
 */
package com.obvelio.fundo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.jinyichen.healthday.R;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.tbruyelle.rxpermissions2.RxPermissions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /** A screen as the app's are: its own layout set in onCreate. */
    public static class Screen extends BaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.layout_page_title);
        }
    }

    /**
     * "0" gives the white theme and "1" the dark one, as the first test asserts; the value is
     * saved under the USER preferences before the activity exists.
     */
    private static Screen start(String themeWhite) {
        SharedPreUtil.savePre(RuntimeEnvironment.getApplication(), "USER", "THEME_WHITE", themeWhite);
        return Robolectric.buildActivity(Screen.class).setup().get();
    }

    private static int statusBarColor(Screen screen) {
        // Throws ClassCastException if the status bar view's background is not a ColorDrawable.
        return ((ColorDrawable) screen.findViewById(R.id.status_bar_fix).getBackground()).getColor();
    }

    @Test
    public void themeFollowsTheSettingAndTheScreensLayoutFillsTheFrame() {
        Screen white = start("0");
        assertTrue(white.isWhiteTheme);
        assertEquals(Color.parseColor("#FFFFFF"), statusBarColor(white));
        View title = white.findViewById(R.id.tv_title_text);
        assertNotNull(title);
        // The title's grandparent is the status bar's parent, so the screen's layout sits in the
        // same container as the status bar.
        assertEquals(white.findViewById(R.id.status_bar_fix).getParent(), ((View) title.getParent()).getParent());

        Screen black = start("1");
        assertFalse(black.isWhiteTheme);
        assertEquals(Color.parseColor("#1C1C1E"), statusBarColor(black));
    }

    private static void drag(View decor, float fromX, float toX) {
        // All events share one timestamp. The pointer stays at half the decor height and moves
        // right in 20-pixel steps; the last MOVE lands at or before toX.
        long t = SystemClock.uptimeMillis();
        float y = decor.getHeight() / 2f;
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (float x = fromX; x <= toX; x += 20) {
            decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void aSwipeFromTheLeftEdgeClosesTheScreen() {
        Screen screen = start("0");
        View decor = screen.getWindow().getDecorView();
        // A drag that starts mid-screen must leave the screen open, however long it is.
        drag(decor, decor.getWidth() / 2f, decor.getWidth() * 0.9f);
        assertFalse(screen.isFinishing());

        // Starting at x = 2, at the left edge, the same kind of drag must now finish the screen.
        drag(decor, 2, decor.getWidth() * 0.8f);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void permissionsAreAskedAndTheAnswerComesBack() {
        Screen screen = start("0");
        List<Boolean> answers = new ArrayList<>();
        new RxPermissions(screen).request(Manifest.permission.CAMERA).subscribe(answers::add);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // No answer may arrive until the activity receives the permission result.
        assertTrue(answers.isEmpty());

        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(false, answers.get(0));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Once the permission is granted the answer arrives during subscribe, with no further
        // result callback.
        new RxPermissions(screen).request(Manifest.permission.CAMERA).subscribe(answers::add);
        assertEquals(true, answers.get(1));
    }
}
