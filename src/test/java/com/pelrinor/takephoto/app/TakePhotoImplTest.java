/*
 * Checks that TakePhotoImpl, asked to capture into a file Uri, starts the camera activity with a
 * content Uri in EXTRA_OUTPUT, both with and without crop. Each test builds a plain activity,
 * calls the capture method and reads the started intent from Robolectric's shadow.
 */
package com.pelrinor.takephoto.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TakePhotoImplTest {

    @After
    public void forgetProviderRoots() throws Exception {
        // FileProvider keeps its roots in a static cache, but each test has cache dirs of its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so reflection opens it; clearing the map makes the next lookup
        // build its roots from the current test's directories.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void captureWithCropHandsTheCameraAContentUri() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The output file lies in the internal cache directory, and the second argument is left
        // null.
        new TakePhotoImpl(activity, null).onPickFromCaptureWithCrop(Uri.fromFile(new File(activity.getCacheDir(), "out.jpg")), null);
        // A file Uri would throw FileUriExposedException on Android 7 and later.
        Uri target = shadowOf(activity).getNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", target.getScheme());
    }

    @Test
    public void captureHandsTheCameraAContentUri() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Here the file sits in a temp subfolder of the external cache directory, a different root
        // from the crop test.
        new TakePhotoImpl(activity, null).onPickFromCapture(Uri.fromFile(new File(activity.getExternalCacheDir(), "temp/1.jpg")));
        Uri target = shadowOf(activity).getNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", target.getScheme());
    }
}
