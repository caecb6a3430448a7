/*
 * Binds a sectioned list of dial entries to list rows: header rows show a section title, and
 * content rows show a preview image, an optional custom background image, and buttons for
 * installing and changing the background. Each content bind first fills in any missing or rejected
 * download URLs on the DialModel. It then picks Glide image options by screen shape, either a
 * circle crop or 6dp rounded corners, and sets which buttons and overlays are visible from the
 * model's flags. The model's showMore flag is shared between the bind and the click handlers:
 * handlers flip it and toggle the blur overlay directly, and the next bind restores visibility
 * from it. Taps that need outside work go to the DialItemClickListener supplied by the caller.
 */
package com.valbelia.fundo.btnotification.newui2.dialpush;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.obvelio.glide.CustomHttpException;
import com.github.mmin18.widget.RealtimeBlurView;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.entity.DialModel;
import com.valbelia.fundo.view.ScaleImageView;
import com.valbelia.utils.PtrCLog;
import com.pelrinor.weloopbtsmartdevice.util.Utils;

import java.util.List;

/**
 * Content entries are inflated from layoutResId and header entries from sectionHeadResId, with the
 * base adapter routing each to convert or convertHead.
 */
public class DialPushSectionAdapter extends BaseSectionQuickAdapter<DialPushSection, BaseViewHolder> {

    private static final String TAG = "DialPushSectionAdapter";

    /**
     * May stay null; every forwarding click handler checks for null, so those taps do nothing
     * until a listener is set.
     */
    private DialItemClickListener dialItemClickListener;
    /**
     * Read only inside convert, so changing it does not redraw rows already bound; it takes effect
     * at each row's next bind.
     */
    private boolean isCircleScreen;
    public void setDialItemClickListener(DialItemClickListener dialItemClickListener) {
        this.dialItemClickListener = dialItemClickListener;
    }

    public void setCircleScreen(boolean circleScreen) {
        isCircleScreen = circleScreen;
    }

    public DialPushSectionAdapter(int layoutResId, int sectionHeadResId, List<DialPushSection> data) {
        super(layoutResId, sectionHeadResId, data);
    }

    @Override
    protected void convertHead(BaseViewHolder helper, DialPushSection item) {
        // With a null item the text is left as is, so a recycled header view keeps whatever title
        // it showed before.
        TextView textView = helper.getView(R.id.tv_header);
        if (item != null) {
            textView.setText(item.header);
        }
    }

    @Override
    protected void convert(BaseViewHolder helper, DialPushSection item) {
        LinearLayout llItemContent = helper.getView(R.id.ll_item_content);
        ScaleImageView ivBackground = helper.getView(R.id.iv_background);
        ScaleImageView ivPreview = helper.getView(R.id.iv_preview);
        TextView tvInstall = helper.getView(R.id.tv_install);
        TextView tvChangeBackground = helper.getView(R.id.tv_change_background);
        final RealtimeBlurView rbv_bg = helper.getView(R.id.rbv_bg);
        final LinearLayout ll_cover_content = helper.getView(R.id.ll_cover_content);
        TextView tvTakePhoto = helper.getView(R.id.tv_take_photo);
        TextView tvAlbum = helper.getView(R.id.tv_album);
        TextView tvResetBackground = helper.getView(R.id.tv_reset_background);
        ImageView ivClose = helper.getView(R.id.iv_close);
        TextView tvMultiBackground = helper.getView(R.id.tv_multi_background);
        if (item != null) {
            DialModel dialModel = item.t;
            if (dialModel != null) {
                try {
                    // Height over width as a float, e.g. 240 wide by 280 tall gives 1.1667 and 454
                    // by 454 gives 1.0. A zero width yields Infinity (or NaN for 0/0) rather than
                    // an exception; the catch swallows anything thrown while scaling or updating
                    // the views.
                    float t = (dialModel.getHeight() * 1.0f / dialModel.getWidth());
                    ivBackground.setScale(t); //设置缩放比例
                    ivPreview.setScale(t); //设置缩放比例
                    ivBackground.update(); //更新view对象
                    ivPreview.update(); //更新view对象
                } catch (Throwable ignore) {}

                RequestOptions place_holder_drawable = null;
                RequestOptions default_img_drawable = null;
                RequestOptions background_drawable = null;

                DrawableTransitionOptions transitionOptions = new DrawableTransitionOptions().crossFade();
                if (isCircleScreen) {
                    place_holder_drawable = RequestOptions.circleCropTransform()
                            .fallback(R.drawable.default_img_cirle_bg)
                            .error(R.drawable.default_img_cirle_bg)
                            .placeholder(R.drawable.default_img_cirle_bg);

                    default_img_drawable = RequestOptions.circleCropTransform();
                    background_drawable = RequestOptions.circleCropTransform();
                } else {
                    // The 6dp corner radius is converted to pixels for the current screen density
                    // on every bind.
                    place_holder_drawable = RequestOptions.centerCropTransform()
                            .transform(new RoundedCorners(Utils.dip2px(mContext, 6)))
                            .fallback(R.drawable.default_img_round_bg)
                            .error(R.drawable.default_img_round_bg)
                            .placeholder(R.drawable.default_img_round_bg);

                    default_img_drawable = RequestOptions.centerCropTransform()
                            .transform(new RoundedCorners(Utils.dip2px(mContext, 6)));

                    background_drawable = RequestOptions.centerCropTransform()
                            .transform(new RoundedCorners(Utils.dip2px(mContext, 6)));

                }
                // A path that is empty or fails the base-URL check is rebuilt from the dial panel
                // id with the kind "dial". The result is written back into the model, so later
                // binds keep it and skip this step.
                if (TextUtils.isEmpty(dialModel.getPath()) || !DialPanelPushUtils.isCorrectBaseUrl(dialModel.getPath())) {
                    String dialPanelUrl = DialPanelPushUtils.getDownloadPath(dialModel.getDialPanelId(), "dial");
                    dialModel.setPath(dialPanelUrl);
                    PtrCLog.d(TAG, "download panel url=" + dialPanelUrl);
                }
                // Same rule for the preview URL, using the kind "preview".
                if (TextUtils.isEmpty(dialModel.getPrePath()) || !DialPanelPushUtils.isCorrectBaseUrl(dialModel.getPrePath())) {
                    String dialPanelUrl = DialPanelPushUtils.getDownloadPath(dialModel.getDialPanelId(), "preview");
                    dialModel.setPrePath(dialPanelUrl);
                    PtrCLog.d(TAG, "download preview url=" + dialPanelUrl);
                }
                // Same rule for the transparent preview URL, using the kind "transPreview"; it is
                // only displayed when a custom background is selected.
                if (TextUtils.isEmpty(dialModel.getTransPreviewPath()) || !DialPanelPushUtils.isCorrectBaseUrl(dialModel.getTransPreviewPath())) {
                    String dialPanelUrl = DialPanelPushUtils.getDownloadPath(dialModel.getDialPanelId(), "transPreview");
                    dialModel.setTransPreviewPath(dialPanelUrl);
                    PtrCLog.d(TAG, "download trans preview url=" + dialPanelUrl);
                }

                // Starts as the plain preview and is switched to the transparent preview below
                // when a custom background is in use.
                String dialPreviewTempPath = dialModel.getPrePath();
                // Rows are recycled, so every visibility that a branch below may change is reset
                // here first; otherwise a row could keep buttons from a previously bound dial.
                ivBackground.setVisibility(View.GONE); //默认不显示背景
                tvChangeBackground.setVisibility(View.GONE);
                tvResetBackground.setVisibility(View.VISIBLE);

                tvMultiBackground.setVisibility(View.GONE);
                // Starts the counter at zero, e.g. "(0/3)"; it is rewritten with the real selected
                // count only when a custom background is selected.
                tvMultiBackground.setText(mContext.getResources().getString(R.string.multi_background_selected_n) + " (" + 0 + "/" + dialModel.getMaxSupportBackgroundNumber() + ")");

                // endToEnd 0 is the parent id and -1 unsets endToStart, so by default the install
                // button stretches to the parent's end.
                ConstraintLayout.LayoutParams layoutParamsInstall = (ConstraintLayout.LayoutParams) tvInstall.getLayoutParams();
                layoutParamsInstall.endToStart = -1;
                layoutParamsInstall.endToEnd = 0;
                tvInstall.setLayoutParams(layoutParamsInstall);
                //判断是否支持背景切换
                if (dialModel.isSupportSwitchBg()) {
                    tvChangeBackground.setVisibility(View.VISIBLE);
                    tvResetBackground.setVisibility(View.VISIBLE);

                    // A null multi-background flag counts as false, and the counter is only shown
                    // when more than one background is allowed, so a maximum of 1 keeps it hidden.
                    if (dialModel.getSupportMultiBackground() != null ? dialModel.getSupportMultiBackground() : false) {
                        if (dialModel.getMaxSupportBackgroundNumber() > 1) {
                            tvMultiBackground.setVisibility(View.VISIBLE);
                        }
                    }
                    // Pins the install button's end to the middle guide so it shares the row with
                    // the change-background button.
                    ConstraintLayout.LayoutParams layoutParamsInstallShow = (ConstraintLayout.LayoutParams) tvInstall.getLayoutParams();
                    layoutParamsInstallShow.endToStart = R.id.middle;
                    layoutParamsInstallShow.endToEnd = -1;
                    tvInstall.setLayoutParams(layoutParamsInstallShow);
                    //判断是否使用自定义背景
                    if (dialModel.isSelectBackground()) {
                        // With a custom background the background view is shown, the counter shows
                        // how many backgrounds are chosen, and the preview source becomes the
                        // transparent preview URL.
                        ivBackground.setVisibility(View.VISIBLE);
                        tvMultiBackground.setText(mContext.getResources().getString(R.string.multi_background_selected_n) + " (" + dialModel.getBackgroundPathNumber() + "/" + dialModel.getMaxSupportBackgroundNumber() + ")");
                        dialPreviewTempPath = dialModel.getTransPreviewPath();
                    } else {
                        // Without a custom background the preview request gets the placeholder,
                        // error and fallback drawables.
                        default_img_drawable = place_holder_drawable;
                    }
                } else {
                    default_img_drawable = place_holder_drawable;
                }
                // Restores the overlay from the model so an open overlay survives scrolling and
                // rebinding.
                if (dialModel.isShowMore()) {
                    rbv_bg.setVisibility(View.VISIBLE);
                    ll_cover_content.setVisibility(View.VISIBLE);
                } else {
                    rbv_bg.setVisibility(View.GONE);
                    ll_cover_content.setVisibility(View.GONE);
                }
                //保存表盘叠加预览图信息
                Glide.with(mContext)
                        .asBitmap()
                        .load(dialPreviewTempPath)
                        .into(new SimpleTarget<Bitmap>() {
                            // Clears the stored foreground so a bitmap from an earlier successful
                            // load is not left on the model after a failure.
                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);
                                dialModel.setPreviewForeground(null);
                            }

                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                // Arrives asynchronously after the bind. Because the target is not
                                // a view, a later bind of the same row does not cancel it, and the
                                // model still receives the bitmap.
                                dialModel.setPreviewForeground(resource);
                            }
                        });
                // A final copy is needed for the listener to capture, since dialPreviewTempPath is
                // reassigned above.
                final String finalDialPreviewPath = dialPreviewTempPath;
                // Loading into the view replaces any earlier request on it, so a recycled row does
                // not later show the previous dial's image.
                Glide.with(ivPreview)
                        .load(dialPreviewTempPath)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // The cause chain is walked only to log the first
                                // CustomHttpException with its URL. Every path returns false, so
                                // Glide still shows the error drawable if the options carry one.
                                if (null != e) {
                                    List<Throwable> rootCauses = e.getCauses();
                                    if(null != rootCauses) {
                                        for(int i = 0; i < rootCauses.size(); ++i) {
                                            Throwable throwable = rootCauses.get(i);
                                            if(null != throwable) {
                                                if(throwable instanceof CustomHttpException) {
                                                    CustomHttpException customHttpException = (CustomHttpException) throwable;
                                                    PtrCLog.d(TAG, "url=" + finalDialPreviewPath + "customHttpException=" + customHttpException.getMessage());
                                                    return false;
                                                }
                                            }
                                        }
                                    }
                                }

                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                // False lets Glide set the image on the view itself, with the
                                // crossfade.
                                return false;
                            }
                        })
                        .apply(default_img_drawable) //占位符 也就是加载中的图片，可以设置一张gif
                        .transition(transitionOptions)
                        .into(ivPreview);

                // The first background is loaded even when the background view is hidden, so a
                // later bind that shows it reuses a request Glide has already handled.
                Glide.with(mContext)
                        .load(dialModel.getFirstBackgroundPath())
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                if (null != e) {
                                    List<Throwable> rootCauses = e.getCauses();
                                    if(null != rootCauses) {
                                        for(int i = 0; i < rootCauses.size(); ++i) {
                                            Throwable throwable = rootCauses.get(i);
                                            if(null != throwable) {
                                                if(throwable instanceof CustomHttpException) {
                                                    CustomHttpException customHttpException = (CustomHttpException) throwable;
                                                    // The path is read from the model again when the
                                                    // failure arrives, not captured at bind time.
                                                    PtrCLog.d(TAG, "url=" + dialModel.getFirstBackgroundPath() + "customHttpException=" + customHttpException.getMessage());
                                                    return false;
                                                }
                                            }
                                        }
                                    }
                                }

                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .apply(background_drawable)
                        .transition(transitionOptions)
                        .into(ivBackground);
                // Toggles the overlay and makes it clickable while open, so taps on it are
                // consumed instead of reaching the row underneath.
                tvChangeBackground.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialModel.setShowMore(!dialModel.isShowMore());
                        if (dialModel.isShowMore()) {
                            rbv_bg.setVisibility(View.VISIBLE);
                            ll_cover_content.setVisibility(View.VISIBLE);
                            ll_cover_content.setClickable(true);
                        } else {
                            rbv_bg.setVisibility(View.GONE);
                            ll_cover_content.setVisibility(View.GONE);
                            ll_cover_content.setClickable(false);
                        }
                    }
                });
                // Forwards the whole section entry, not just the model, so the listener can find
                // its position in the data.
                tvInstall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (DialPushSectionAdapter.this.dialItemClickListener != null) {
                            DialPushSectionAdapter.this.dialItemClickListener.onItemClickInstall(v, item);
                        }
                    }
                });
                // Closes the overlay and clears the model flag before forwarding, so a rebind
                // after the photo is taken does not reopen it.
                tvTakePhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialModel.setShowMore(false);
                        rbv_bg.setVisibility(View.GONE);
                        ll_cover_content.setVisibility(View.GONE);
                        if (DialPushSectionAdapter.this.dialItemClickListener != null) {
                            DialPushSectionAdapter.this.dialItemClickListener.onItemClickTakePhoto(v, item);
                        }
                    }
                });
                tvAlbum.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialModel.setShowMore(false);
                        rbv_bg.setVisibility(View.GONE);
                        ll_cover_content.setVisibility(View.GONE);
                        if (DialPushSectionAdapter.this.dialItemClickListener != null) {
                            DialPushSectionAdapter.this.dialItemClickListener.onItemClickSelectAlbum(v, item);
                        }
                    }
                });
                // Leaves the overlay state as it is; only the listener acts.
                tvResetBackground.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (DialPushSectionAdapter.this.dialItemClickListener != null) {
                            DialPushSectionAdapter.this.dialItemClickListener.onItemClickResetBackground(v, item);
                        }
                    }
                });
                // Hides the overlay, clears the flag, and stops the overlay from taking taps.
                ivClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialModel.setShowMore(false);
                        rbv_bg.setVisibility(View.GONE);
                        ll_cover_content.setVisibility(View.GONE);
                        ll_cover_content.setClickable(false);
                    }
                });
            }
        }
    }

    /**
     * Callbacks for the row buttons, each receiving the tapped view and the section entry bound to
     * that row.
     */
    public interface DialItemClickListener{
        void onItemClickInstall(View view, DialPushSection item);
        void onItemClickTakePhoto(View view, DialPushSection item);
        void onItemClickSelectAlbum(View view, DialPushSection item);
        void onItemClickResetBackground(View view, DialPushSection item);
    }

    /**
     * Only swaps the backing list reference; no change notification is sent here, so displayed
     * rows change once the caller notifies the adapter.
     */
    public void setDatas(List<DialPushSection> list){
        this.mData = list;
    }

}
