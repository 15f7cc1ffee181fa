/*
 * Shows the image paths from the intent extra "items" as a grid, and opens the gallery at the
 * tapped index. When the activity pauses and the "instantlock" preference is on (default true), it
 * locks the screen. On Android P and later it locks through the accessibility service's global
 * action; on earlier versions it uses device admin. Tapping a cell sets showGallery, so the pause
 * caused by opening the gallery does not lock, and onPause clears the flag again.
 */
package com.garlania.nosee;

import android.accessibilityservice.AccessibilityService;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class AlbumActivity extends AppCompatActivity {
  /**
   * showGallery is true only between a grid tap and the following onPause.
   */
  private SharedPreferences prefs; GridView gridView; final String INSTANT_LOCK = "instantlock"; boolean showGallery = false; DevicePolicyManager deviceManager; ComponentName compName; ArrayList<String> paths;
  /**
   * Static so GlobalActionService can register itself without an activity instance; it is null
   * after the service is destroyed.
   */
  private static GlobalActionService actionService;
  @Override protected void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); setContentView(R.layout.activity_album); prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE); compName = new ComponentName(this, DeviceAdmin.class); deviceManager = (DevicePolicyManager) getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE); paths = getIntent().getStringArrayListExtra("items"); gridView = findViewById(R.id.grid); gridView.setAdapter(new ImageAdapter(this, paths));
    gridView.setOnItemClickListener((parent, view, position, id) -> { showGallery = true; GalleryView.show(this, paths, position); }); }
  /**
   * Does nothing unless DeviceAdmin is an active device administrator.
   */
  public void ScreenOffAdmin(){ if (deviceManager.isAdminActive(compName)) { deviceManager.lockNow(); }}
  /**
   * The flag is reset on every pause, so only the single pause caused by a tap is exempt from
   * locking.
   */
  @Override protected void onPause(){ boolean lock = prefs.getBoolean(INSTANT_LOCK, true); if(!showGallery && lock) { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ScreenOffAccessibility(); else ScreenOffAdmin(); } showGallery = false; super.onPause(); }

  public static void setActionService(GlobalActionService service) { actionService = service; }

  /**
   * Locks only when MainActivity reports the global lock action usable.
   */
  public void ScreenOffAccessibility(){ if(MainActivity.canUseLockScreenGlobalAction()) { actionService.performGlobalAction(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN); } }
}
