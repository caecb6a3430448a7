/*
 * Binds DfuActivity's views with ButterKnife. The constructor finds the title, device name,
 * address and version texts, tip text, upgrade button, progress texts, progress bar,
 * newest-version text and a ConstraintLayout Group, and assigns each one to an activity field. The
 * back icon and upgrade button also get debounced click listeners that call the activity's single
 * onClick, which receives the clicked view so it can tell the two apart. unbind clears every field
 * and both listeners and throws if it is called again.
 */
package com.valbelia.fundo.btnotification.newui2.device;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Group;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valbelia.fundo.btnotification.R;

public class DfuActivity_ViewBinding implements Unbinder {
    private DfuActivity target;

    private View view7f0900b7;
    private View view7f09082e;

    public DfuActivity_ViewBinding(DfuActivity target) {
        // Searches from the window's decor view, so the activity's content view must already be
        // set when this runs.
        this(target, target.getWindow().getDecorView());
    }

    public DfuActivity_ViewBinding(final DfuActivity target, View source) {
        this.target = target;

        View view;
        target.titleTextView = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleTextView'", TextView.class);
        // findRequiredView fails with this description text if the id is absent from the layout;
        // the text names both the field and the method the view serves.
        view = Utils.findRequiredView(source, R.id.back_icon, "field 'backIcon' and method 'onClick'");
        target.backIcon = Utils.castView(view, R.id.back_icon, "field 'backIcon'", AppCompatImageView.class);
        view7f0900b7 = view;
        // DebouncingOnClickListener drops further clicks on debounced views until the main thread
        // has handled the current one, so a double tap reaches onClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        // These lookups also cast to the declared type; if the layout holds a view of another
        // class, binding fails instead of assigning a wrong type.
        target.deviceNameTextView = Utils.findRequiredViewAsType(source, R.id.device_name, "field 'deviceNameTextView'", AppCompatTextView.class);
        target.deviceAddressTextView = Utils.findRequiredViewAsType(source, R.id.device_address, "field 'deviceAddressTextView'", AppCompatTextView.class);
        target.deviceVersionTextView = Utils.findRequiredViewAsType(source, R.id.version_on_device, "field 'deviceVersionTextView'", AppCompatTextView.class);
        target.serverVersionTextView = Utils.findRequiredViewAsType(source, R.id.version_on_server, "field 'serverVersionTextView'", AppCompatTextView.class);
        target.tipTextTextView = Utils.findRequiredViewAsType(source, R.id.dfu_tip_text, "field 'tipTextTextView'", AppCompatTextView.class);
        // Fetched as a plain View first so the same reference can serve the field, the listener
        // and the field that unbind later clears.
        view = Utils.findRequiredView(source, R.id.upgrade_button, "field 'upgradeButton' and method 'onClick'");
        target.upgradeButton = Utils.castView(view, R.id.upgrade_button, "field 'upgradeButton'", AppCompatButton.class);
        view7f09082e = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        target.progressPercentTextView = Utils.findRequiredViewAsType(source, R.id.dfu_progress_percent, "field 'progressPercentTextView'", AppCompatTextView.class);
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.dfu_progress_bar, "field 'progressBar'", ProgressBar.class);
        target.progressStatusTextView = Utils.findRequiredViewAsType(source, R.id.dfu_progress_status, "field 'progressStatusTextView'", AppCompatTextView.class);
        target.alreadyNewestTextView = Utils.findRequiredViewAsType(source, R.id.already_newest_text, "field 'alreadyNewestTextView'", AppCompatTextView.class);
        // A Group only controls the visibility of the views the layout lists in it, so setting
        // visibility on this field shows or hides those progress views together.
        target.progressViewGroup = Utils.findRequiredViewAsType(source, R.id.dfu_progress, "field 'progressViewGroup'", Group.class);
    }

    @Override
    public void unbind() {
        DfuActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing target first marks the binding as used, so any later unbind call hits the check
        // above.
        this.target = null;

        target.titleTextView = null;
        target.backIcon = null;
        target.deviceNameTextView = null;
        target.deviceAddressTextView = null;
        target.deviceVersionTextView = null;
        target.serverVersionTextView = null;
        target.tipTextTextView = null;
        target.upgradeButton = null;
        target.progressPercentTextView = null;
        target.progressBar = null;
        target.progressStatusTextView = null;
        target.alreadyNewestTextView = null;
        target.progressViewGroup = null;

        // Detaching the listeners releases the anonymous classes, which hold the activity as their
        // captured target.
        view7f0900b7.setOnClickListener(null);
        view7f0900b7 = null;
        view7f09082e.setOnClickListener(null);
        view7f09082e = null;
    }
}
