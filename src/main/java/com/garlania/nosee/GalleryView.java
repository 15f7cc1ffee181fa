/*
 * Opens GalleryViewActivity, passing the path list as "items" and the starting index as
 * "position".
 */
package com.garlania.nosee;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class GalleryView {

    /**
     * Shared static callback, not set anywhere in this class.
     */
    public static ActionCallback actionCallback;

    public static void show(Context context, ArrayList<String> paths, int position) {

        Intent intent = new Intent(context, GalleryViewActivity.class);
        intent.putExtra("items", paths);
        intent.putExtra("position", position);
        context.startActivity(intent);
    }
}
