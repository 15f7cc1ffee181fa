/*
 * Routes activity results to callbacks by registration index used as request code, unlike
 * AndroidX, which dispatches through its result registry.
 */
package androidx.appcompat.app;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AndroidX AppCompat's AppCompatActivity, which is not served here: the framework
 * action bar, and activity results delivered to registered callbacks by request code.
 */
public class AppCompatActivity extends Activity {
    private final List<ActivityResultCallback<ActivityResult>> callbacks = new ArrayList<>();

    public ActionBar getSupportActionBar() {
        return getActionBar();
    }

    public ActivityResultLauncher<Intent> registerForActivityResult(
            ActivityResultContracts.StartActivityForResult contract, ActivityResultCallback<ActivityResult> callback) {
        int requestCode = callbacks.size();
        callbacks.add(callback);
        return intent -> startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode >= 0 && requestCode < callbacks.size())
            callbacks.get(requestCode).onActivityResult(new ActivityResult(resultCode, data));
    }
}
