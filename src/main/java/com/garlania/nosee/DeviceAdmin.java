package com.garlania.nosee;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin that lets the app lock the screen below Android 9; its policy is force-lock.
 */
public class DeviceAdmin extends DeviceAdminReceiver {
}
