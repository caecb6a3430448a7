/*
 * Boots the app's launcher screen on the JVM with native graphics, pointing the app's HTTP base
 * address at a local VendorServer for the run. The public start() looks up the manifest's launcher
 * intent, starts the server, publishes its URL through the BaseUrlSetting system property and
 * hands over to the private start. That method builds the activity, renders its decor view to a
 * PNG and walks the view tree for text. The property and the server exist only for one call: they
 * are set before the activity is created and torn down in a finally block.
 */
package com.jinyichen.healthday;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrinor.weloopbtsmartdevice.net.BaseUrlSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.server.VendorServer;

/**
 * The README's start command: starts the app under Robolectric through its Application and the launcher
 * activity of the manifest, saves a screenshot to target/screenshots/start.png and prints the visible texts.
 * The app's servers are the local stand-in server (see README), which the healthday.server setting points at.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // With no launcher activity in the manifest the run ends here, before any server is
        // started, so nothing needs closing.
        if (launch == null) {
            System.out.println("No launcher activity is built yet: the manifest names none (see README).");
            return;
        }
        VendorServer server = VendorServer.start(new File(VendorServer.DEFAULT_DATA));
        // Set before the activity is built, so any code that reads the property during startup
        // already sees the server's address.
        System.setProperty(BaseUrlSetting.PROPERTY, server.baseUrl());
        try {
            start(app, launch);
        } finally {
            // The property is cleared and the server closed even if startup throws, so neither
            // carries over into later tests in the same JVM.
            System.clearProperty(BaseUrlSetting.PROPERTY);
            server.close();
        }
    }

    private static void start(Application app, Intent launch) throws Exception {
        // The class comes from the component the package manager resolved for the launch intent;
        // asSubclass throws ClassCastException at once if it is not an Activity.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Advances the main looper by two seconds of virtual time, so posted and delayed startup
        // work has run before the screen is captured.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));

        View decor = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so a decor view that has not been
        // laid out still gives a 1x1 image rather than an exception.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/start.png");
        // Creates target/screenshots, relative to the working directory, if it is missing.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Started " + launcher.getName() + "; screenshot: " + out.getAbsolutePath());
        System.out.println("Visible texts:");
        printTexts(decor);
    }

    /**
     * Walks the tree depth-first and prints each shown TextView's trimmed text in tree order,
     * skipping blank texts. A view that is not shown ends the walk for its whole subtree, because
     * isShown is false when the view or any ancestor is hidden.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println("  " + text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
