/*
 * Shows image paths full screen: onCreate reads the list and start index from the intent,
 * onTouchEvent moves the index on a horizontal swipe and reloads the view through showImage, and
 * onPause locks the screen. On Android 9 and later, locking goes through the static action service
 * set by setActionService. Below Android 9, it goes through DeviceAdmin.
 */
package com.garlania.nosee;

import android.accessibilityservice.AccessibilityService;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * Shows one path of the "items" extra full screen, starting at "position"; a horizontal swipe steps
 * through them.
 */
public class GalleryViewActivity extends AppCompatActivity {
    /**
     * This is static, so it is shared by all instances. It must be set before onPause takes the
     * Android 9+ lock path while canUseLockScreenGlobalAction is true.
     */
    private static GlobalActionService actionService;
    private ArrayList<String> paths;
    private int position;
    private ImageView imageView;
    private float downX, downY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent must carry "items", and "position" must index into it, because showImage
        // calls paths.get(position) without a check.
        paths = getIntent().getStringArrayListExtra("items");
        position = getIntent().getIntExtra("position", 0);
        imageView = new ImageView(this);
        imageView.setBackgroundColor(Color.BLACK);
        setContentView(imageView);
        showImage();
    }

    private void showImage() {
        Glide.with(this).asBitmap().load(paths.get(position)).into(imageView);
    }

    /**
     * A swipe to the left shows the next path, to the right the previous one, never past either end.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - downX;
            // The sign of dx picks the direction. For example, down at x=300 and up at x=20 gives
            // dx=-280, so next is position+1.
            int next = dx < 0 ? position + 1 : position - 1;
            // The move must be mostly horizontal and longer than a fifth of the view width. On a
            // view 1000 wide, it needs more than 200 px, so -280 advances. The index bounds keep
            // the first and last images from wrapping.
            if (Math.abs(dx) > Math.abs(event.getY() - downY) && Math.abs(dx) > imageView.getWidth() / 5f
                    && next >= 0 && next < paths.size()) {
                position = next;
                showImage();
            }
        }
        // Returning true marks every touch as handled.
        return true;
    }

    public static void setActionService(GlobalActionService service) {
        actionService = service;
    }

    /**
     * Locks the screen on leaving, as AlbumActivity does, unless this is going back to the album grid.
     */
    @Override
    protected void onPause() {
        // isFinishing is true when back finishes the activity. That is why returning to the grid
        // does not lock. A missing "instantlock" preference counts as on.
        if (!isFinishing() && getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("instantlock", true)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // If the service cannot lock, nothing happens; there is no fallback to the device
                // admin.
                if (MainActivity.canUseLockScreenGlobalAction())
                    actionService.performGlobalAction(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN);
            } else {
                DevicePolicyManager deviceManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                // lockNow is called only when DeviceAdmin is an active admin; otherwise the pause
                // does not lock.
                if (deviceManager.isAdminActive(new ComponentName(this, DeviceAdmin.class))) deviceManager.lockNow();
            }
        }
        super.onPause();
    }
}
