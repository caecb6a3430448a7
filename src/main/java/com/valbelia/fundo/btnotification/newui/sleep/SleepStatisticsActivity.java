/*
 * Shows sleep statistics as a tabbed pager with one SleepStatisticsFragment per entry of the
 * page_titles string array. Titles are loaded before the base onCreate runs, then a title bar is
 * inflated from the vsTop stub and its left arrow closes the activity. Each fragment learns which
 * page it is from its arguments.
 */
package com.valbelia.fundo.btnotification.newui.sleep;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.btnotification.newui.base.BaseClientViewPagerAcitivity;

import java.util.ArrayList;
import java.util.List;

public class SleepStatisticsActivity extends BaseClientViewPagerAcitivity {

    TextView tvLeft;
    TextView tvRight;
    TextView tvTitle;

    ImageView ivLeft;
    ImageView ivRight;

    LinearLayout llLeft;
    LinearLayout llRight;
    LinearLayout llMiddle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so getTitles and getFragments already see the titles if
        // the base class asks for them while it creates the pager.
        mTitles = getResources().getStringArray(R.array.page_titles);
        super.onCreate(savedInstanceState);
        vsTop.setLayoutResource(R.layout.base_title_layout);
        // A ViewStub loses its parent once inflated, so this check keeps the bar from being
        // inflated twice.
        if (vsTop != null && vsTop.getParent() != null) {
            View mTop = vsTop.inflate();
            initTopView(mTop);
        }
        // Uses ivLeft, which only initTopView assigns, so it must run after the bar is inflated.
        initEvent();
        mViewPager.setScrollable(isScrollable);
    }

    private void initTopView(View v) {
        tvLeft = (TextView) v.findViewById(R.id.tv_left);
        tvRight = (TextView) v.findViewById(R.id.tv_right);
        tvTitle = (TextView) v.findViewById(R.id.tv_title);
        ivLeft = (ImageView) v.findViewById(R.id.iv_left);
        ivRight = (ImageView)v.findViewById(R.id.iv_right);
        llLeft = (LinearLayout) v.findViewById(R.id.ll_left);
        llRight = (LinearLayout) v.findViewById(R.id.ll_right);
        llMiddle = (LinearLayout) v.findViewById(R.id.ll_middle);
        llMiddle.setVisibility(View.VISIBLE);
        ivLeft.setVisibility(View.VISIBLE);
        tvTitle.setText(R.string.sleep_detail_text);
    }

    private void initEvent() {
        ivLeft.setOnClickListener(clickListener);
    }

    @Override
    protected String[] getTitles() {
        return mTitles;
    }

    @Override
    protected List<Fragment> getFragments() {
        // If mTitles is null this returns an empty list.
        List<Fragment> mList = new ArrayList<>();
        if (mTitles != null) {
            Fragment fragment;
            // With three titles the fragments get TYPE_DATA "0", "1" and "2", and only the first
            // gets bundle_is_first_load set to true.
            for (int i = 0; i < mTitles.length; i++) {
                fragment = SleepStatisticsFragment.newInstance();
                Bundle bundle = new Bundle();
                if (i == 0) {
                    bundle.putBoolean("bundle_is_first_load", true);
                }
                bundle.putString("TYPE_DATA", String.valueOf(i));
                fragment.setArguments(bundle);
                mList.add(fragment);
            }
        }
        return mList;
    }

    @Override
    protected void setTabStyle() {
        initDefaultMagicIndicator(true);
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Matches on the view id, so this listener only finishes the activity for the iv_left
            // arrow.
            if (v.getId() == R.id.iv_left) {
                finish();
            }
        }
    };
}
