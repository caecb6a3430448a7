/*
 * Binds each DialModel to a grid cell that shows a round preview, a download button, a downloading
 * marker and a selected marker. convert first replaces blank or failing preview and file URLs with
 * server paths built from the dial id and writes them back to the model, then loads the preview
 * with Glide. Tapping a cell makes a downloaded dial the only selected one and reports the tap to
 * the OnContentClick callback. Tapping the download button fetches the dial file with
 * FileDownloader and, on completion, stores one download-status row per dial id through LiteOrm.
 */
package com.valbelia.fundo.dialpushnew.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.obvelio.glide.CustomHttpException;
import com.jinyichen.healthday.R;
import com.valbelia.fundo.btnotification.newui2.dialpush.DialPanelPushUtils;
import com.valbelia.fundo.entity.DialModel;
import com.valbelia.fundo.entity.db.DialDownloadStatus;
import com.valbelia.fundo.view.ScaleFrameLayout;
import com.valbelia.utils.LiteOrmDBUtil;
import com.valbelia.utils.PtrCLog;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.exception.CustomException;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.List;

public class DialGridAdapter extends CommonAdapter<DialModel>{

    /**
     * Optional; when null, cell taps only change the selection.
     */
    private OnContentClick contentClick;

    public void setContentClick(OnContentClick contentClick) {
        this.contentClick = contentClick;
    }

    private RxPermissions rxPermissions;

    /**
     * The context must be an AppCompatActivity, since it is cast to one to build the RxPermissions
     * helper; any other Context throws ClassCastException here.
     */
    public DialGridAdapter(Context context, List<DialModel> datas) {
        super(context, R.layout.item_dial_push, datas);
        rxPermissions = new RxPermissions((AppCompatActivity) context);
    }

    @Override
    protected void convert(ViewHolder holder, final DialModel item, final int position) {
        // These views are captured by the click and download callbacks below, which change their
        // visibility directly.
        final ScaleFrameLayout flContent = holder.getView(R.id.fl_content);
        final ImageView dialImage = holder.getView(R.id.iv_dial_item);
        final ImageView iv_dial_select = holder.getView(R.id.iv_dial_select);
        final ImageView iv_dial_down = holder.getView(R.id.iv_dial_down);
        final ImageView iv_dial_downing = holder.getView(R.id.iv_dial_downing);
        // A null item leaves the cell's views untouched.
        if(item != null){
            DrawableTransitionOptions transitionOptions = DrawableTransitionOptions
                    .withCrossFade();
            // The same default circle image stands in while loading, on error and when the URL is
            // null.
            RequestOptions requestOptions = RequestOptions
                    .circleCropTransform()
                    .fallback(R.drawable.default_img_cirle_bg)
                    .error(R.drawable.default_img_cirle_bg)
                    .placeholder(R.drawable.default_img_cirle_bg);
            // Fall back to the server download paths when the stored ones are missing or point elsewhere
            if(TextUtils.isEmpty(item.getPrePath()) || !DialPanelPushUtils.isCorrectBaseUrl(item.getPrePath())){
                // Writing the rebuilt URL back into the model means later binds skip this step and
                // the download button uses the corrected file URL.
                String prePath = DialPanelPushUtils.getDownloadPath(item.getDialPanelId(),"preview");
                item.setPrePath(prePath);
                PtrCLog.d("download preview url=" + prePath);
            }
            if(TextUtils.isEmpty(item.getPath()) || !DialPanelPushUtils.isCorrectBaseUrl(item.getPath())){
                String panelPath = DialPanelPushUtils.getDownloadPath(item.getDialPanelId(),"dial");
                item.setPath(panelPath);
                PtrCLog.d("download panel url=" + panelPath);
            }
            Glide.with(mContext)
                    .load(item.getPrePath())
                    .listener(new RequestListener<Drawable>() {
                        // Only inspects the failure: it logs the message of the first
                        // CustomHttpException among the causes and stops. Returning false lets
                        // Glide show the error drawable as usual.
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            if(e != null){
                                List<Throwable> causes = e.getCauses();
                                if(causes != null){
                                    for(int i=0;i<causes.size();i++){
                                        Throwable causeItem = causes.get(i);
                                        if(causeItem != null && causeItem instanceof CustomHttpException){
                                            PtrCLog.d("customHttpException=" + ((CustomHttpException)causeItem).getMessage());
                                            break;
                                        }
                                    }
                                }
                            }
                            return false;
                        }

                        // Returning false lets Glide put the drawable into dialImage itself, with
                        // the cross-fade.
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .apply(requestOptions).transition(transitionOptions)
                    .into(dialImage);
            // Each bind starts from the stored state: only dials not yet downloaded show the
            // download button, and the downloading marker is hidden either way.
            if(item.isDownloaded()){
                iv_dial_down.setVisibility(View.GONE);
                iv_dial_downing.setVisibility(View.GONE);
                iv_dial_select.setVisibility(View.GONE);
            }else{
                iv_dial_down.setVisibility(View.VISIBLE);
                iv_dial_downing.setVisibility(View.GONE);
                iv_dial_select.setVisibility(View.GONE);
            }
            // Selection is applied after the download state, so it alone decides the selected
            // marker.
            if(item.isSelected()){
                iv_dial_select.setVisibility(View.VISIBLE);
            }else{
                iv_dial_select.setVisibility(View.GONE);
            }
            flContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only downloaded dials can be selected: all items are cleared first so at
                    // most one stays selected, and notifyDataSetChanged redraws every cell. The
                    // callback below still fires for dials that are not downloaded.
                    if(item.isDownloaded()){
                        clearSelectStatus();
                        item.setSelected(true);
                        notifyDataSetChanged();
                    }
                    if(contentClick != null){
                        contentClick.onContentClick(view,item,position);
                    }
                }
            });
            iv_dial_down.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Switches the cell to the downloading look and resets the model first, so the
                    // item counts as not downloaded until completed() runs.
                    iv_dial_down.setVisibility(View.GONE);
                    iv_dial_downing.setVisibility(View.VISIBLE);
                    iv_dial_select.setVisibility(View.GONE);
                    item.setDownloaded(false);
                    item.setSavePath("");

                    // Downloads from the model's file URL, fetching again even if the file already
                    // exists, with progress and speed updates at most once a second. The pending,
                    // progress, blockComplete, paused and warn callbacks only log.
                    FileDownloader.getImpl().create(item.getPath())
                            .setForceReDownload(true)
                            .setCallbackProgressMinInterval(1000)
                            .setMinIntervalUpdateSpeed(1000)
                            .setListener(new FileDownloadSampleListener() {

                                @Override
                                protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                                    PtrCLog.d("pending soFarBytes=" + soFarBytes + ",totalBytes="+totalBytes);
                                }

                                @Override
                                protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                                    PtrCLog.d("progress soFarBytes=" + soFarBytes + ",totalBytes="+totalBytes);
                                }

                                @Override
                                protected void blockComplete(BaseDownloadTask task) {
                                    PtrCLog.d("blockComplete");
                                }

                                @Override
                                protected void completed(BaseDownloadTask task) {
                                    PtrCLog.d("completed");
                                    // Marks the model downloaded with the path FileDownloader
                                    // wrote to, so a later tap on the cell can select it.
                                    iv_dial_down.setVisibility(View.GONE);
                                    iv_dial_downing.setVisibility(View.GONE);
                                    iv_dial_select.setVisibility(View.GONE);
                                    item.setDownloaded(true);
                                    item.setSavePath(task.getTargetFilePath());
                                    // Deleting any row for this dial id before inserting keeps a
                                    // single download-status row per dial; the status is recorded
                                    // as 1.
                                    LiteOrmDBUtil.deleteWhere(DialDownloadStatus.class,"dialPanelId",item.getDialPanelId());
                                    DialDownloadStatus downloadStatus= new DialDownloadStatus();
                                    downloadStatus.setDialPanelId(item.getDialPanelId());
                                    downloadStatus.setDownloadId(task.getId());
                                    downloadStatus.setSavePath(task.getTargetFilePath());
                                    downloadStatus.setUrl(task.getUrl());
                                    downloadStatus.setStatus(1);
                                    LiteOrmDBUtil.insert(downloadStatus);
                                }

                                @Override
                                protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                                    PtrCLog.d("paused soFarBytes=" + soFarBytes + ",totalBytes="+totalBytes);
                                }

                                @Override
                                protected void error(BaseDownloadTask task, Throwable e) {
                                    PtrCLog.d("error");
                                    // CustomException carries its own message field, logged before
                                    // the cell goes back to showing the download button and the
                                    // model is reset as not downloaded.
                                    if(e !=null && e instanceof CustomException) {
                                        PtrCLog.d("customException=" + ((CustomException)e).message);
                                    }
                                    iv_dial_down.setVisibility(View.VISIBLE);
                                    iv_dial_downing.setVisibility(View.GONE);
                                    iv_dial_select.setVisibility(View.GONE);
                                    item.setDownloaded(false);
                                    item.setSavePath("");
                                }

                                @Override
                                protected void warn(BaseDownloadTask task) {
                                    PtrCLog.d("warn");
                                }
                            }).start();
                }
            });
        }
    }

    /**
     * Clears the selected flag on every non-null item without redrawing; the caller notifies the
     * adapter afterwards.
     */
    private void clearSelectStatus(){
        if(mDatas != null){
            for(int i=0;i<mDatas.size();i++){
                DialModel item = mDatas.get(i);
                if(item != null){
                    item.setSelected(false);
                }
            }
        }
    }

    /**
     * Swaps the backing list without notifying, so callers must call notifyDataSetChanged for the
     * grid to show the new items.
     */
    public void setDatas(List<DialModel> datas) {
        mDatas = datas;
    }

    /**
     * Receives the tapped cell view, its DialModel and its position for every tap on the cell,
     * whether or not the dial is downloaded.
     */
    public interface OnContentClick {
        void onContentClick(View view,DialModel item, int position);
    }
}
