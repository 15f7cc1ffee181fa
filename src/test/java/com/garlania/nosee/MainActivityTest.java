/*
 * Drives the app under Robolectric through its screens, starting MainActivity from the manifest's
 * launcher intent. Tests click views and menu items and hand results back in place of started
 * activities. They then check visibility, texts, the "prefs" preferences, dialogs, toasts and the
 * global actions recorded by the service shadow. Pictures are real PNG files written to shared
 * storage, and each picture's pixel width tells which one a view shows. The service controller and
 * the static SDK_INT override live across a test, and tearDown resets both.
 */
package com.garlania.nosee;

import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.app.admin.DevicePolicyManager;
import android.content.*;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.*;
import android.provider.Settings;
import android.view.*;
import android.widget.*;

import com.erikagtierrez.multiple_media_picker.Gallery;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.*;

import javax.imageio.ImageIO;

/** Each job as the app runs it, from the manifest's launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The real level is captured before any test overrides it, so tearDown can put it back.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    private ServiceController<GlobalActionService> service;

    @After
    public void tearDown() {
        // Destroying the service keeps the next test from starting with the lock route already
        // available.
        if (service != null) service.destroy();
        // SDK_INT is a static field, so an override would leak into later tests unless it is
        // restored here.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private MainActivity start() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher is resolved from the manifest rather than named, so these tests follow
        // whichever activity the app really opens. setup runs create, start and resume.
        return (MainActivity) Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
    }

    private List<Integer> runService() {
        service = Robolectric.buildService(GlobalActionService.class).create();
        // The returned list is live. Tests keep it and read it later to count locks made by
        // activities paused afterwards.
        return shadowOf(service.get()).getGlobalActionsPerformed();
    }

    private static int shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int imageWidth(ImageView view) {
        // This holds only while the view's drawable is the BitmapDrawable set by setImageBitmap.
        // The width then identifies the picture.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    private static String picture(String folder, String name, int width) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        file.getParentFile().mkdirs();
        // PNG data is written whatever the name says. A name with a folder, such as "trip/a.jpg",
        // works because the parent is created first.
        ImageIO.write(new BufferedImage(width, 2, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.getPath();
    }

    private static void pick(MainActivity main, ArrayList<String> paths) {
        main.findViewById(R.id.make_album).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // The picker is skipped: the request MainActivity started is answered directly, with the
        // paths in the "result" extra.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().putStringArrayListExtra("result", paths));
    }

    /** A started MainActivity with a saved album of pictures 1 to count pixels wide. */
    private MainActivity album(int count) throws Exception {
        MainActivity main = start();
        ArrayList<String> paths = new ArrayList<>();
        // Picture i is i pixels wide. So width 1 means the first picture, width 2 the second, and
        // so on.
        for (int i = 1; i <= count; i++) paths.add(picture(Environment.DIRECTORY_PICTURES, i + ".png", i));
        pick(main, paths);
        return main;
    }

    private static ActivityController<AlbumActivity> openAlbum(MainActivity main) {
        main.findViewById(R.id.saved_album).performClick();
        // Robolectric only records the started intent, so the album activity is built from it
        // here.
        return Robolectric.buildActivity(AlbumActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void rename(MainActivity main, String name) {
        main.findViewById(R.id.edit_text).performClick();
        // Item 0 of the edit dialog is rename. It opens a second dialog whose view is the
        // EditText.
        shadowOf(dialog()).clickOnItem(0);
        ((EditText) shadowOf(dialog()).getView()).setText(name);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any work the positive button posted before the test checks
        // the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void swipe(Activity activity, float fromX, float toX) {
        // Both events share y=100, so the vertical move is 0 and only the horizontal distance
        // decides the swipe.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void startShowsRouteAsksDeniedPermissionsAndSetsFonts() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = start();
        assertEquals(View.VISIBLE, shown(main, R.id.accessibility_button));
        assertEquals(View.GONE, shown(main, R.id.menu_screen));
        // With read already granted, the first permission requested is write. This shows that only
        // permissions not yet granted are asked for.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        Typeface medium = ((TextView) main.findViewById(R.id.album_name)).getTypeface();
        assertNotEquals(Typeface.DEFAULT, medium);
        // The album name uses its own typeface, different from both the default and the
        // saved-album label.
        assertNotEquals(medium, ((TextView) main.findViewById(R.id.saved_text)).getTypeface());

        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(start()).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void accessibilityButtonOpensSettingsUntilServiceRuns() throws Exception {
        MainActivity main = start();
        main.findViewById(R.id.accessibility_button).performClick();
        // Until the service exists, the button leads to the system accessibility settings instead
        // of the menu.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        runService();
        main.findViewById(R.id.accessibility_button).performClick();
        assertEquals(View.VISIBLE, shown(main, R.id.menu_screen));
        assertEquals(View.GONE, shown(main, R.id.accessibility_button));
    }

    @Test
    public void adminButtonBelowAndroid9AsksForAdminAndOkOpensSettings() throws Exception {
        // Android 8.1 is one level below Android 9, so MainActivity takes the device-admin route.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
        MainActivity main = start();
        main.findViewById(R.id.admin_button).performClick();
        ShadowActivity.IntentForResult prompt = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, prompt.intent.getAction());
        assertEquals(new ComponentName(main, DeviceAdmin.class), prompt.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        // Answering the admin prompt with OK is enough to reveal the menu.
        shadowOf(main).callOnActivityResult(prompt.requestCode, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, shown(main, R.id.menu_screen));
        shadowOf(main).clickMenuItem(R.id.open_settings);
        assertEquals(View.VISIBLE, shown(main, R.id.settings_menu));
    }

    @Test
    public void serviceHandsItselfOverAndClearsOnDestroy() throws Exception {
        runService();
        // Starting while the service already runs skips the route screen.
        assertEquals(View.VISIBLE, shown(start(), R.id.menu_screen));
        service.destroy();
        service = null;
        // After destroy, the lock route reports unavailable.
        assertFalse(MainActivity.canUseLockScreenGlobalAction());
    }

    @Test
    public void settingsOpenOnlyOnceRouteIsReadyStoreSwitchAndGoBack() throws Exception {
        MainActivity main = start();
        shadowOf(main).clickMenuItem(R.id.open_settings);
        // Before any lock route is ready, the settings menu item has no visible effect.
        assertEquals(View.GONE, shown(main, R.id.settings_menu));

        runService();
        main = start();
        shadowOf(main).clickMenuItem(R.id.open_settings);
        assertEquals(View.VISIBLE, shown(main, R.id.settings_menu));
        assertEquals(main.getString(R.string.settings), main.getActionBar().getTitle());
        main.findViewById(R.id.instant_lock_switch).performClick();
        // One click turns the default-on "instantlock" preference off.
        assertFalse(main.getSharedPreferences("prefs", 0).getBoolean("instantlock", true));
        main.onBackPressed();
        // Back while settings are open does not finish the activity; the back button is what
        // closes them.
        assertFalse(main.isFinishing());
        main.findViewById(R.id.back_button).performClick();
        assertEquals(View.GONE, shown(main, R.id.settings_menu));
        assertEquals(main.getString(R.string.app_name), main.getActionBar().getTitle());
    }

    @Test
    public void helpShowsDialog() throws Exception {
        MainActivity main = start();
        shadowOf(main).clickMenuItem(R.id.help_option);
        assertEquals(main.getString(R.string.help_title), shadowOf(dialog()).getTitle());
        assertEquals(main.getString(R.string.help_desc), shadowOf(dialog()).getMessage());
    }

    @Test
    public void makeAlbumFromPicturesTickedInPicker() throws Exception {
        String first = picture(Environment.DIRECTORY_DCIM, "trip/a.jpg", 3);
        String second = picture(Environment.DIRECTORY_PICTURES, "b.png", 5);
        // Only two files count: a.jpg under DCIM/trip (3 px) and b.png under Pictures (5 px).
        // notes.txt fails the picker's extension filter. DCIM is scanned first, so a.jpg sits at
        // position 0.
        picture(Environment.DIRECTORY_PICTURES, "notes.txt", 1);
        MainActivity main = start();
        main.findViewById(R.id.make_album).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(main.getString(R.string.select), request.getStringExtra("title"));
        assertEquals(1, request.getIntExtra("mode", 0));

        Gallery picker = Robolectric.buildActivity(Gallery.class, request).setup().get();
        // In the picker stub's layout, child 0 is the Done button and child 1 is the list.
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) root.getChildAt(1);
        assertEquals(2, list.getCount());
        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        root.getChildAt(0).performClick();
        shadowOf(main).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        assertEquals(main.getString(R.string.new_album), text(main, R.id.album_name));
        assertEquals("2 items", text(main, R.id.items_name));
        // The album icon shows the first picked picture, which is 3 px wide.
        assertEquals(3, imageWidth(main.findViewById(R.id.album_icon)));
        // The album is saved as the Gson JSON of its paths, in pick order.
        assertEquals(new Gson().toJson(List.of(first, second)), main.getSharedPreferences("prefs", 0).getString("albumpath", null));
    }

    @Test
    public void savedAlbumIsRestoredOnNextStart() throws Exception {
        album(2);
        MainActivity main = start();
        assertEquals("2 items", text(main, R.id.items_name));
        // The restored icon is 1 px wide, which is picture 1, the first in the album.
        assertEquals(1, imageWidth(main.findViewById(R.id.album_icon)));
    }

    @Test
    public void renameIgnoresBlankAndRefusesFiftyCharacters() throws Exception {
        MainActivity main = album(1);
        // 49 characters is accepted. A 50-character name is refused with the only_fifty toast, and
        // a blank name leaves the old one in place.
        String name = "x".repeat(49);
        rename(main, name);
        assertEquals(name, text(main, R.id.album_name));
        assertEquals(name, main.getSharedPreferences("prefs", 0).getString("albumname", null));
        rename(main, "   ");
        rename(main, "y".repeat(50));
        assertEquals(name, text(main, R.id.album_name));
        assertEquals(main.getString(R.string.only_fifty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteHidesAlbum() throws Exception {
        MainActivity main = album(1);
        main.findViewById(R.id.edit_text).performClick();
        // Item 1 of the edit dialog deletes the album.
        shadowOf(dialog()).clickOnItem(1);
        assertEquals(View.GONE, shown(main, R.id.saved_album));
        assertEquals(View.VISIBLE, shown(main, R.id.no_album_created));
    }

    @Test
    public void emptyPickKeepsSavedAlbum() throws Exception {
        MainActivity main = album(2);
        // An empty result is ignored, so the album still has its 2 pictures.
        pick(main, new ArrayList<>());
        assertEquals("2 items", text(main, R.id.items_name));
    }

    @Test
    public void albumGridOpensGalleryWithoutLockAndLeavingLocks() throws Exception {
        List<Integer> actions = runService();
        ActivityController<AlbumActivity> album = openAlbum(album(2));
        GridView grid = album.get().findViewById(R.id.grid);
        assertEquals(2, grid.getAdapter().getCount());
        // A tap at position 1 passes that index and the whole path list to the gallery.
        grid.performItemClick(null, 1, 0);
        Intent gallery = shadowOf(album.get()).getNextStartedActivity();
        assertEquals(GalleryViewActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(1, gallery.getIntExtra("position", -1));
        assertEquals(2, gallery.getStringArrayListExtra("items").size());
        album.pause();
        // The pause right after opening the gallery adds no lock action. The later pause, after
        // resuming, adds exactly one.
        assertTrue(actions.isEmpty());
        album.resume().pause();
        assertEquals(List.of(GLOBAL_ACTION_LOCK_SCREEN), actions);
    }

    @Test
    public void leavingAlbumHonoursSwitchAndUsesAdminBelowAndroid9() throws Exception {
        List<Integer> actions = runService();
        MainActivity main = album(1);
        main.findViewById(R.id.instant_lock_switch).performClick();
        // With the switch off, leaving the album does not lock.
        openAlbum(main).pause();
        assertTrue(actions.isEmpty());

        main.findViewById(R.id.instant_lock_switch).performClick();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, DeviceAdmin.class));
        openAlbum(main).pause();
        // Below Android 9, with DeviceAdmin made active, leaving locks through the device policy
        // manager. That shows up as a locked keyguard, not as a global action.
        assertTrue(app.getSystemService(KeyguardManager.class).isKeyguardLocked());
    }

    @Test
    public void galleryOpensAtPositionSwipesWithinEndsAndLocksOnLeaving() throws Exception {
        List<Integer> actions = runService();
        ActivityController<AlbumActivity> album = openAlbum(album(3));
        album.get().<GridView>findViewById(R.id.grid).performItemClick(null, 1, 0);
        ActivityController<GalleryViewActivity> gallery =
                Robolectric.buildActivity(GalleryViewActivity.class, shadowOf(album.get()).getNextStartedActivity()).setup();
        ImageView image = (ImageView) ((ViewGroup) gallery.get().findViewById(android.R.id.content)).getChildAt(0);
        // Opening at position 1 of 3 shows the 2 px picture.
        assertEquals(2, imageWidth(image));
        swipe(gallery.get(), 300, 20);
        // The first left swipe reaches index 2 (3 px). The second would go to index 3, past the
        // end, so the 3 px picture stays.
        swipe(gallery.get(), 300, 20);
        assertEquals(3, imageWidth(image));
        swipe(gallery.get(), 20, 300);
        assertEquals(2, imageWidth(image));
        gallery.pause();
        assertEquals(List.of(GLOBAL_ACTION_LOCK_SCREEN), actions);
        gallery.resume();
        gallery.get().onBackPressed();
        // After back, the activity is finishing, so this pause adds nothing and the count stays at
        // 1.
        gallery.pause();
        assertEquals(1, actions.size());
    }
}
