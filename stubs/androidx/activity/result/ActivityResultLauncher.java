package androidx.activity.result;

/** Stand-in for AndroidX Activity's ActivityResultLauncher (not served here): starts the request. */
public interface ActivityResultLauncher<I> {
    void launch(I input);
}
