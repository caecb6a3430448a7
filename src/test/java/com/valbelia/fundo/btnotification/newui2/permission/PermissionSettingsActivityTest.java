/*
 * Tests the permission settings screen, opened the same way the Mine tab opens it. The test grants
 * READ_CONTACTS to the application and builds the activity. It then lays out the list so that
 * every row is bound and finds rows by the name they display. It checks each row's status text
 * against the granted state. It also checks which system settings Intent each row starts when
 * tapped.
 */
package com.valbelia.fundo.btnotification.newui2.permission;

import static com.valbelia.fundo.btnotification.newui2.LocalServer.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jinyichen.healthday.R;
import com.valbelia.fundo.btnotification.newui2.LocalServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The permission list, opened as the Mine tab opens it: each row shows its state and opens its system setting. */
@RunWith(RobolectricTestRunner.class)
public class PermissionSettingsActivityTest {
    @Rule public final LocalServer local = new LocalServer();
    /**
     * Set by the test before row() or status() is called, and both of them read it, so it must be
     * assigned first.
     */
    private RecyclerView list;

    /** The row of the permission, found by the name it shows. */
    private View row(PermissionEntity.Tag tag) {
        // Rows are matched by their displayed name, not by position, so the test still works if
        // the permission order in the adapter changes.
        String name = list.getContext().getString(PermissionEntity.getItemByTag(tag).getNameResId());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView shown = row.findViewById(R.id.tv_name);
            // Children without a tv_name view are skipped, and contentEquals compares the
            // CharSequence without converting it to a String.
            if (shown != null && name.contentEquals(shown.getText())) return row;
        }
        // A missing row fails the test here instead of returning null to the caller.
        throw new AssertionError("no row " + tag);
    }

    private String status(PermissionEntity.Tag tag) {
        return ((TextView) row(tag).findViewById(R.id.tv_status)).getText().toString();
    }

    @Test
    public void eachRowShowsItsStateAndOpensItsSystemSetting() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        PermissionSettingsActivity screen = Robolectric.buildActivity(PermissionSettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PermissionSettingsActivity.class)).setup().get();
        list = screen.findViewById(R.id.rv_list);
        // Without this layout pass only the rows that fit the default window would be child views,
        // and row() would miss any row further down.
        list.measure(0, 0);
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getTop() + 4000); // all rows, below the title bar
        // CONTACTS was granted above, so its row reads as enabled, while CAMERA was never granted
        // and reads as disabled.
        assertEquals(screen.getString(R.string.permission_enable), status(PermissionEntity.Tag.CONTACTS));
        assertEquals(screen.getString(R.string.permission_disable), status(PermissionEntity.Tag.CAMERA));

        tap(row(PermissionEntity.Tag.NOTIFICATION));
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(screen).getNextStartedActivity().getAction());
        tap(row(PermissionEntity.Tag.CAMERA));
        // Each tap starts exactly one activity, and getNextStartedActivity takes them in order, so
        // this is the camera row's Intent and not the notification row's.
        Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The app-details screen is aimed at this app through a package: URI.
        assertEquals("package:" + screen.getPackageName(), details.getDataString());
    }
}
