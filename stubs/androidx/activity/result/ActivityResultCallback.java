package androidx.activity.result;

/** Stand-in for AndroidX Activity's ActivityResultCallback (not served here). */
public interface ActivityResultCallback<O> {
    void onActivityResult(O result);
}
