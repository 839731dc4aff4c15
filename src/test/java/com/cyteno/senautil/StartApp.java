package com.cyteno.senautil;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowInstrumentation.getInstrumentation;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

/**
 * The start command (see README): runs the app in its host, Robolectric, from the launcher intent,
 * answers each permission request as a user tapping Allow would, and prints what the screen shows.
 * Not a test: its name keeps it out of the plain test command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Starts the launcher activity from the launcher intent, as in a new process.
     */
    static SenaUtilActivity start() throws Exception {
        // The flag is static and outlives activity instances in one JVM. Resetting it makes each
        // start ask for permissions as a new process would.
        Field checkPermissionCalled = SenaUtilActivity.class.getDeclaredField("checkPermissionCalled");
        checkPermissionCalled.setAccessible(true);
        checkPermissionCalled.set(null, false);

        // This is the application id, not the Java package, so the manifest decides which activity
        // launches.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.cyteno.senasnowsportsutil");
        return (SenaUtilActivity) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    static SenaUtilActivity launch() throws Exception {
        return allow(start());
    }

    /**
     * Allows each permission that the activity asks for.
     */
    static SenaUtilActivity allow(SenaUtilActivity activity) {
        ShadowActivity.PermissionsRequest last = null;
        // Each answer makes the resumed activity ask its next permission. An unchanged last
        // request (same object) means nothing new was asked.
        for (ShadowActivity.PermissionsRequest request; (request = shadowOf(activity).getLastRequestedPermission()) != last; last = request)
            answer(activity, request);
        // The permission requests' own intents
        shadowOf(activity).clearNextStartedActivities();
        // idle() runs only tasks already due, so the delayed start of main stays queued for the
        // caller.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /**
     * Allows one request as on a device: the dialog pauses the activity, which resumes after the answer.
     */
    static void answer(SenaUtilActivity activity, ShadowActivity.PermissionsRequest request) {
        // Pausing before granting lets the resume see the grant, as after a real dialog.
        getInstrumentation().callActivityOnPause(activity);
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        getInstrumentation().callActivityOnResume(activity);
    }

    @Test
    public void run() throws Exception {
        print(((ViewGroup) launch().findViewById(android.R.id.content)).getChildAt(0), "");
    }

    static void print(View view, String indent) {
        // NO_ID is -1, so only views with an id get a resource name.
        String line = indent + view.getClass().getSimpleName() + (view.getId() > 0 ? " " + view.getResources().getResourceEntryName(view.getId()) : "")
                + (view.isShown() ? " shown" : " hidden") + (view.isEnabled() ? "" : " disabled");
        if (view instanceof WebView)
            line += " " + shadowOf((WebView) view).getLastLoadedUrl();
        if (view instanceof TextView)
            line += " \"" + ((TextView) view).getText() + "\"";
        System.out.println(line);

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
