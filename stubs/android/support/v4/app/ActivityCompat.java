// Stand-in for the support library's ActivityCompat, which no registry reachable here serves:
// only the member that the app calls, handing on to the platform's permission request.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // This stub always makes the platform call, unlike the support library, which below API 23
        // answers from the current grants without asking.
        activity.requestPermissions(permissions, requestCode);
    }
}
