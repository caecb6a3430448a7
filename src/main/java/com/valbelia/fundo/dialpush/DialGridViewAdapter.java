/*
 * Feeds a grid of dial images from a list of DialInfo entries to an Android adapter view. getView
 * inflates a cell only when no recycled view is offered, keeps its two ImageViews in a ViewHolder
 * stored as the view tag, and on each bind shows the entry's bitmap, showing the download marker
 * only while the entry is not downloaded.
 */
package com.valbelia.fundo.dialpush;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.jinyichen.healthday.R;
import com.valbelia.fundo.entity.DialInfo;

import java.util.List;

public class DialGridViewAdapter extends BaseAdapter {

    private Context context;
    private List<DialInfo> imageList;

    public DialGridViewAdapter(Context context,List<DialInfo> imageList) {
        this.context = context;
        this.imageList = imageList;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the grid shows no cells instead of failing.
        if(imageList != null){
            return imageList.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {

        // Positions past the end, or any position with a null list, give null instead of throwing.
        if(imageList != null && position < imageList.size()){
            return imageList.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View view;
        if(convertView == null){
            viewHolder = new ViewHolder();
            view = View.inflate(context, R.layout.dial_push_item,null);
            viewHolder.dialView = view.findViewById(R.id.iv_dial_item);
            viewHolder.down = view.findViewById(R.id.iv_dial_down);
            view.setTag(viewHolder);
        }else{
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }
        DialInfo dialInfo = imageList.get(position);
        if(dialInfo!=null) {
            viewHolder.dialView.setImageBitmap(dialInfo.getBitmap());
            viewHolder.down.setVisibility(dialInfo.isDownload()? View.GONE:View.VISIBLE);
        }
        return view;
    }

    class ViewHolder{
        ImageView dialView;
        ImageView down;
    }
}
