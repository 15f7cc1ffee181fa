/*
 * Adapter that shows image paths as full-width, 250 pixel high, center-cropped cells. It reuses
 * recycled ImageViews and lets Glide load each path's bitmap into the view.
 */
package com.garlania.nosee;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class ImageAdapter extends BaseAdapter {
    /**
     * Keeps the caller's list itself rather than a copy, and the list must be non-null for
     * getCount.
     */
    private Context mContext; private ArrayList<String> paths;

    public ImageAdapter(Context context, ArrayList<String> paths) { this.mContext = context; this.paths = paths; }

    public int getCount() { return paths.size(); }

    public String getItem(int position) { return paths.get(position); }

    /**
     * Every item shares id 0, so ids cannot tell items apart.
     */
    public long getItemId(int position) { return 0; }

    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // A recycled view already has its layout and scale type, so only the image is reloaded.
        if (convertView == null) {
            imageView = new ImageView(mContext);
            // Full width and a fixed 250 pixel height, set only on new views.
            imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 250));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else { imageView = (ImageView) convertView; }

        String path = getItem(position);
        // Loading into a reused view replaces Glide's earlier request for that view, so a scrolled
        // cell does not show a stale image.
        Glide.with(mContext).asBitmap().load(path).into(imageView);

        return imageView;
    }
}
