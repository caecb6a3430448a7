/*
 * Binds the title bar views and the rv_sport_detail list of a SportDetailListActivity by looking
 * each id up in a source view and storing the result in the activity's fields. unbind sets those
 * fields back to null and can run only once.
 */
package com.valbelia.fundo.btnotification.newui2.sport;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valbelia.fundo.btnotification.R;

public class SportDetailListActivity_ViewBinding implements Unbinder {
    private SportDetailListActivity target;

    public SportDetailListActivity_ViewBinding(SportDetailListActivity target) {
        // Searches the window's decor view, so this works only after the activity's content view
        // has been set.
        this(target, target.getWindow().getDecorView());
    }

    public SportDetailListActivity_ViewBinding(SportDetailListActivity target, View source) {
        this.target = target;

        // Each lookup throws if the id is absent from the source view or the view is not of the
        // given type; the quoted field name is used in that error message.
        target.tvLeft = Utils.findRequiredViewAsType(source, R.id.tv_left, "field 'tvLeft'", TextView.class);
        target.tvRight = Utils.findRequiredViewAsType(source, R.id.tv_right, "field 'tvRight'", TextView.class);
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
        target.ivLeft = Utils.findRequiredViewAsType(source, R.id.iv_left, "field 'ivLeft'", ImageView.class);
        target.ivRight = Utils.findRequiredViewAsType(source, R.id.iv_right, "field 'ivRight'", ImageView.class);
        target.llLeft = Utils.findRequiredViewAsType(source, R.id.ll_left, "field 'llLeft'", LinearLayout.class);
        target.llRight = Utils.findRequiredViewAsType(source, R.id.ll_right, "field 'llRight'", LinearLayout.class);
        target.llMiddle = Utils.findRequiredViewAsType(source, R.id.ll_middle, "field 'llMiddle'", LinearLayout.class);
        target.titleDivider = Utils.findRequiredView(source, R.id.title_divider, "field 'titleDivider'");
        target.rv_sport_detail = Utils.findRequiredViewAsType(source, R.id.rv_sport_detail, "field 'rv_sport_detail'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        SportDetailListActivity target = this.target;
        // A second call fails here because the first one already cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared before the fields, so the activity is released even if a caller keeps this
        // binding object.
        this.target = null;

        target.tvLeft = null;
        target.tvRight = null;
        target.tvTitle = null;
        target.ivLeft = null;
        target.ivRight = null;
        target.llLeft = null;
        target.llRight = null;
        target.llMiddle = null;
        target.titleDivider = null;
        target.rv_sport_detail = null;
    }
}
