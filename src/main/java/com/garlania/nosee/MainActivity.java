/*
 * Main screen of the app: it gets a way to lock the screen, lets the user save one album of picked
 * images, and offers rename, delete and an instant-lock setting. onCreate loads the preferences,
 * binds views and restores the saved paths through init, registers the two result launchers, then
 * picks which screen to show. Below Android P that is the device-admin button or the main menu;
 * from P on it is the accessibility button or the main menu. The album lives in SharedPreferences
 * as a saved flag, a name and a JSON list of paths, mirrored in memory by paths. totalPermission
 * decides whether the settings panel can be opened.
 */
package com.garlania.nosee;

import android.Manifest;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.erikagtierrez.multiple_media_picker.Gallery;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MainActivity extends AppCompatActivity {

    /**
     * Request codes used only to tag the runtime permission requests made in checkPermission.
     */
    private static final int READ_PERMISSION = 103;
    private static final int WRITE_PERMISSION = 104;
    DevicePolicyManager deviceManager;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    /**
     * Static, so it is shared by every instance of the activity and set through setActionService;
     * a non-null value is what enables the accessibility lock path.
     */
    private static GlobalActionService actionService;
    ComponentName compName;
    LinearLayout MainMenu, AdminButton, AccessibilityButton, SavedAlbum, SettingsMenu;
    TextView AlbumNameText, AlbumNotSavedText, InstantLockText, InstantLockDesc, ItemsText, Edit, SavedText;
    SwitchCompat InstantLockSwitch;
    ImageView AlbumIcon;
    ActivityResultLauncher<Intent> GalleryResultLauncher;
    ActivityResultLauncher<Intent> AdminLauncher;
    /**
     * Image paths of the saved album, replaced by a gallery pick or restored from JSON in init;
     * InitialAlbumSetup uses element 0 as the cover.
     */
    public ArrayList<String> paths = new ArrayList<>();
    /**
     * Becomes true once either lock method is confirmed, and gates opening the settings panel in
     * onOptionsItemSelected.
     */
    boolean totalPermission = false;
    private String albumName;
    private final String DEBUG_NOSY="DEBUG_NOSY";

    /**
     * Preference keys; ALBUM_PATH holds the paths as a Gson JSON array, and ALBUM_SAVED says
     * whether the stored album counts as existing.
     */
    final String ALBUM_PATH="albumpath";
    final String ALBUM_NAME="albumname";
    final String INSTANT_LOCK="instantlock";
    final String ALBUM_SAVED="albumsaved";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // pref must be assigned before init, because init reads INSTANT_LOCK and ALBUM_SAVED from
        // it.
        pref=getSharedPreferences("prefs",MODE_PRIVATE);
        init();

        // Custom fonts are applied only when the system language is English; other locales keep
        // the default typefaces.
        if (Resources.getSystem().getConfiguration().locale.getLanguage().equals("en"))
            SetFonts();

        checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, WRITE_PERMISSION);
        checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, READ_PERMISSION);

        compName = new ComponentName(this, DeviceAdmin.class);
        deviceManager = (DevicePolicyManager) getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);

        // Launchers are registered in onCreate because registerForActivityResult has to be called
        // before the activity is started.
        GalleryResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK) {
                        ArrayList<String> picked=result.getData().getStringArrayListExtra("result");
                        // An empty selection leaves the previous album and preferences untouched,
                        // though the album card is still redrawn below.
                        if(!picked.isEmpty()){
                            paths=picked;
                            editor= pref.edit();
                            editor.putBoolean(ALBUM_SAVED,true);
                            // Each new pick resets the album name to the default new_album string,
                            // dropping any earlier rename.
                            editor.putString(ALBUM_NAME,getResources().getString(R.string.new_album));
                            Gson gson=new Gson();
                            String listString=gson.toJson(paths);
                            editor.putString(ALBUM_PATH,listString);
                            // commit writes synchronously, so the ALBUM_SAVED check in
                            // InitialAlbumSetup right after sees the new value.
                            editor.commit();
                        }
                        InitialAlbumSetup();
                    }
                });

        AdminLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // RESULT_OK here means the user activated the device admin on the system
                    // screen.
                    if (result.getResultCode() == RESULT_OK) {
                        MainMenu.setVisibility(View.VISIBLE);
                        AdminButton.setVisibility(View.GONE);
                        totalPermission = true;
                    }
                });

        // The listener is attached after init has restored the switch state, so that restore does
        // not write back to preferences.
        InstantLockSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            editor = pref.edit();
            editor.putBoolean(INSTANT_LOCK, b);
            editor.commit();
        });

        // From Android P the lock uses the accessibility global action; older versions rely on
        // device admin.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (canUseLockScreenGlobalAction()) {
                AccessibilityButton.setVisibility(View.GONE);
                MainMenu.setVisibility(View.VISIBLE);
                totalPermission = true;
            } else {
                AccessibilityButton.setVisibility(View.VISIBLE);
                MainMenu.setVisibility(View.GONE);
            }
        } else {
            if (deviceManager.isAdminActive(compName)) {
                MainMenu.setVisibility(View.VISIBLE);
                AdminButton.setVisibility(View.GONE);
                totalPermission = true;
            } else {
                MainMenu.setVisibility(View.GONE);
                AdminButton.setVisibility(View.VISIBLE);
            }
        }

        if(pref.getBoolean(ALBUM_SAVED,false)){
            InitialAlbumSetup();
        }
    }

    /**
     * Light weight goes to descriptive texts and medium weight to titles; both faces are loaded
     * from the app assets.
     */
    private void SetFonts() {
        Typeface robotoMedium=Typeface.createFromAsset(getAssets(),"roboto_medium.ttf");
        Typeface robotoLight=Typeface.createFromAsset(getAssets(),"roboto_light.ttf");

        SavedText.setTypeface(robotoLight);
        Edit.setTypeface(robotoLight);
        AlbumNotSavedText.setTypeface(robotoLight);
        InstantLockDesc.setTypeface(robotoLight);
        ItemsText.setTypeface(robotoLight);

        InstantLockText.setTypeface(robotoMedium);
        AlbumNameText.setTypeface(robotoMedium);

    }

    /**
     * Dialog item 0 renames the album and item 1 deletes it. Delete only clears ALBUM_SAVED and
     * hides the card; the stored name and paths stay until the next pick overwrites them.
     */
    public void OpenOptions(View view) {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.edit));
        String[] options = { getResources().getString(R.string.rename), getResources().getString(R.string.delete)};
        builder.setItems(options, (dialog, which) -> {
            switch (which) {
                case 0 -> {
                    //when we click rename
                    RenameAlbum();
                }
                case 1 -> {
                    //when we click delete
                    editor= pref.edit();
                    editor.putBoolean(ALBUM_SAVED,false);
                    editor.commit();
                    SavedAlbum.setVisibility(View.GONE);
                    AlbumNotSavedText.setVisibility(View.VISIBLE);
                    Edit.setVisibility(View.GONE);
                }
            }
        });
        builder.create().show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_bar,menu);
        return true;
    }

    /**
     * Redraws the album card from preferences and the in-memory paths. Showing the cover needs
     * paths to be non-empty, which holds because ALBUM_SAVED is only set true after a non-empty
     * pick.
     */
    private void InitialAlbumSetup() {
        if(pref.getBoolean(ALBUM_SAVED,false)){
            albumName=pref.getString(ALBUM_NAME,getResources().getString(R.string.new_album));
            AlbumNotSavedText.setVisibility(View.GONE);
            Edit.setVisibility(View.VISIBLE);
            SavedAlbum.setVisibility(View.VISIBLE);
            AlbumNameText.setText(albumName);
            // For example, three picked images give "3 " followed by the localized items string.
            ItemsText.setText(paths.size() + " "+getResources().getString(R.string.items));
            String path =paths.get(0);
            Glide.with(this).asBitmap().load(path).into(AlbumIcon);
        }
        else {
            SavedAlbum.setVisibility(View.GONE);
            AlbumNotSavedText.setVisibility(View.VISIBLE);
            Edit.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch(item.getItemId()){
            case R.id.help_option -> ShowMessage(getResources().getString(R.string.help_title), getResources().getString(R.string.help_desc));
            case R.id.open_settings -> {
                // Settings open only after a lock method is confirmed; otherwise the item does
                // nothing besides the superclass call.
                if (totalPermission) {
                    SettingsMenu.setVisibility(View.VISIBLE);
                    MainMenu.setVisibility(View.GONE);
                    Objects.requireNonNull(getSupportActionBar()).setTitle(getResources().getString(R.string.settings));
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The back key is ignored entirely, so leaving the settings panel relies on
     * GoBackFromSettings.
     */
    @Override
    public void onBackPressed() {
        //do nothing
    }

    /**
     * Reverses the switch made in onOptionsItemSelected: hides settings, shows the main menu and
     * restores the app name as the title.
     */
    public void GoBackFromSettings(View view) {
        SettingsMenu.setVisibility(View.GONE);
        MainMenu.setVisibility(View.VISIBLE);
        Objects.requireNonNull(getSupportActionBar()).setTitle(getResources().getString(R.string.app_name));
    }

    /**
     * Plain dialog with title and message and no buttons; it is used for the help menu item.
     */
    public void ShowMessage(String title,String Message){
        Log.d(DEBUG_NOSY,"Working man!");
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(Message);
        builder.show();
    }

    /**
     * Accepts a name that is not blank and shorter than 50 characters: 49 characters are saved, 50
     * trigger the toast. Blank input just closes the dialog without saving.
     */
    private void RenameAlbum() {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.rename_album));
        final EditText input=new EditText(this);
        input.setHint(getResources().getString(R.string.only_fifty_short));
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        builder.setPositiveButton(getResources().getString(R.string.done), (dialog, which) -> {
            albumName= input.getText().toString();
            if(!(albumName.trim().isEmpty())){
                if(albumName.length()<50){
                    editor= pref.edit();
                    editor.putString(ALBUM_NAME,albumName);
                    editor.commit();
                    AlbumNameText.setText(albumName);
                    // InitialAlbumSetup reads the name back from preferences, so the card matches
                    // what was committed.
                    InitialAlbumSetup();
                }
                else {
                    Toast.makeText(MainActivity.this,getResources().getString(R.string.only_fifty), Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), (dialog, which) -> dialog.cancel());
        builder.show();
    }

    /**
     * If the admin is already active the main menu is shown at once; otherwise the system
     * add-admin screen is launched with an explanation, and AdminLauncher handles the answer.
     */
    public void CheckScreenOffAdmin(View view) {
        if (deviceManager.isAdminActive(compName)) {
            MainMenu.setVisibility(View.VISIBLE);
            AdminButton.setVisibility(View.GONE);
            totalPermission = true;
        } else {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, compName);
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getResources().getString(R.string.app_description));
            AdminLauncher.launch(intent);
        }
    }

    /**
     * There is no result callback here; the user turns the service on in system settings and taps
     * again, and the check passes only once setActionService has given a non-null service.
     */
    public void CheckScreenOffAccessibility(View view) {
        if (canUseLockScreenGlobalAction()) {
            MainMenu.setVisibility(View.VISIBLE);
            AccessibilityButton.setVisibility(View.GONE);
            totalPermission = true;
        } else {
            startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        }
    }

    /**
     * True only from Android P on and only while a service reference is held.
     */
    public static boolean canUseLockScreenGlobalAction() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && actionService != null;
    }

    public static void setActionService(GlobalActionService actionService) {
        MainActivity.actionService = actionService;
    }

    /**
     * Binds every view, restores the instant-lock switch, which defaults to on, and decodes the
     * JSON path list when an album is marked saved.
     */
    void init(){
        MainMenu=findViewById(R.id.menu_screen);
        AdminButton=findViewById(R.id.admin_button);
        AccessibilityButton=findViewById(R.id.accessibility_button);
        SavedAlbum=findViewById(R.id.saved_album);
        AlbumNameText=findViewById(R.id.album_name);
        AlbumNotSavedText = findViewById(R.id.no_album_created);
        SettingsMenu=findViewById(R.id.settings_menu);
        InstantLockSwitch=findViewById(R.id.instant_lock_switch);
        AlbumIcon=findViewById(R.id.album_icon);
        ItemsText=findViewById(R.id.items_name);
        Edit=findViewById(R.id.edit_text);
        SavedText=findViewById(R.id.saved_text);
        InstantLockText=findViewById(R.id.instant_lock_text);
        InstantLockDesc=findViewById(R.id.instant_lock_desc);

        boolean instantLock=pref.getBoolean(INSTANT_LOCK,true);
        InstantLockSwitch.setChecked(instantLock);
        if(pref.getBoolean(ALBUM_SAVED,false)){
            Gson gson=new Gson();
            Type type=new TypeToken<List<String>>(){}.getType();
            paths=gson.fromJson(pref.getString(ALBUM_PATH,"nothing"), type);
        }
    }

    /**
     * Opens the multiple-media picker with a localized title and the given mode; the chosen paths
     * come back to GalleryResultLauncher.
     */
    public void MakeAlbum(View view) {
        Intent intent = new Intent(this, Gallery.class);
        intent.putExtra("title", getResources().getString(R.string.select));
        intent.putExtra("mode", 1);
        GalleryResultLauncher.launch(intent);
    }

    /**
     * Requests the permission only when it is currently denied; nothing here waits for the user's
     * answer.
     */
    public void checkPermission(String permission, int requestCode)
    {
        // Checking if permission is not granted
        if (ContextCompat.checkSelfPermission(MainActivity.this, permission) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(MainActivity.this, new String[] { permission }, requestCode);
        }
    }

    /**
     * Hands the current in-memory path list to AlbumActivity under the "items" extra.
     */
    public void showGallery(View view) {
        Intent intent = new Intent(this, AlbumActivity.class);
        intent.putExtra("items",paths);
        startActivity(intent);
    }
}
