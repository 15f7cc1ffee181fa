/*
 * Accessibility service that ignores all events and exists to hand itself to three activities,
 * which use it to perform global actions such as locking the screen.
 */
package com.garlania.nosee;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

public class GlobalActionService extends AccessibilityService {
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) { }

    @Override
    public void onInterrupt() { }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registration happens on creation, so the activities hold a reference only while the
        // service exists.
        MainActivity.setActionService(this);
        GalleryViewActivity.setActionService(this);
        AlbumActivity.setActionService(this);
    }

    @Override
    public void onDestroy() {
        // References are cleared before super.onDestroy so no activity keeps the destroyed
        // service.
        GalleryViewActivity.setActionService(null);
        MainActivity.setActionService(null);
        AlbumActivity.setActionService(null);
        super.onDestroy();
    }
}
