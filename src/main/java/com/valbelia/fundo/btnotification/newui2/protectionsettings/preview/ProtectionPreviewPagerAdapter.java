/*
 * Supplies one zoomable page per image address for the preview pager and reports taps on pages.
 * Each page is inflated and loaded by Glide from the address at its position. The page is then
 * added to the container and returned as its own key. isViewFromObject matches that key by
 * identity, and destroyItem removes it.
 */
package com.valbelia.fundo.btnotification.newui2.protectionsettings.preview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.valbelia.fundo.btnotification.R;

import java.util.List;

/**
 * 后台保护引导缩放预览pagerAdapter
 */
public class ProtectionPreviewPagerAdapter extends PagerAdapter {

    private List<String> mDatas;

    private OnItemClickListener itemClickListener;

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public ProtectionPreviewPagerAdapter(List<String> mDatas) {
        this.mDatas = mDatas;
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages, so the pager shows nothing.
        return mDatas != null ? mDatas.size() : 0;
    }

    @Override
    public Object instantiateItem(@NonNull ViewGroup container, final int position) {
        View v = LayoutInflater.from(container.getContext()).inflate(R.layout.ui2_item_protection_preview, container, false);
        PhotoView previewView = v.findViewById(R.id.preview_view);
        // Pages open slightly zoomed out at 0.9, and the lower bound lets the user pinch back down
        // to that size.
        previewView.setMinimumScale(0.9f);
        previewView.setScale(0.9f);
        // The listener field is read when the tap happens, so a listener set after the pages exist
        // still receives taps.
        previewView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(previewView, position);
                }
            }
        });
        Glide.with(container.getContext()).load(mDatas.get(position)).into(previewView);
        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int pos);
    }
}
