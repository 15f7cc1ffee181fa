package androidx.core.content;

import android.content.Context;

/** Stand-in for AndroidX Core's ContextCompat (not served here): the framework permission check. */
public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
