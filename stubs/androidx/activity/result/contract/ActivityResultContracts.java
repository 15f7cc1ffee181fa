package androidx.activity.result.contract;

/** Stand-in for AndroidX Activity's contracts (not served here): only starting an activity for its result. */
public final class ActivityResultContracts {
    public static class StartActivityForResult {
    }
}
