/*
 * Drives the launcher activity through the StartApp helpers under Robolectric and checks the
 * first-run flow. Permissions are asked one at a time, and the terms and privacy pages appear only
 * once all of them are granted. The accept button follows the checkbox, accepting opens the main
 * activity after one second of main-looper time, and declining finishes the activity without
 * starting anything.
 */
package com.cyteno.senautil;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SenaUtilActivityTest {

    @Test
    public void firstRunAsksEachPermissionThenShowsTermsWithAcceptOnlyWhileTicked() throws Exception {
        SenaUtilActivity activity = StartApp.start();
        // start() clears the static checkPermissionCalled flag, so each test begins as a fresh
        // first run, and the first request holds INTERNET alone.
        assertArrayEquals(new String[]{"android.permission.INTERNET"}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // While any permission is still unanswered, the terms layout stays hidden.
        assertEquals(View.GONE, activity.llTermsOfUse.getVisibility());
        // Resumed after the answer, it asks only the next permission
        StartApp.answer(activity, shadowOf(activity).getLastRequestedPermission());
        // answer() pauses the activity, grants, delivers the result and resumes it, and that
        // resume is what brings the second request.
        assertArrayEquals(new String[]{"android.permission.ACCESS_FINE_LOCATION"}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        StartApp.allow(activity);
        // Every permission the manifest requests must now be granted; the permission name serves
        // as the assertion message, so a failure names it.
        for (String permission : activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions)
            assertEquals(permission, PackageManager.PERMISSION_GRANTED, activity.checkSelfPermission(permission));
        assertEquals(View.VISIBLE, activity.llTermsOfUse.getVisibility());
        // With no locale qualifier, the default asset names without a language suffix are loaded.
        assertEquals("file:///android_asset/terms_of_use.html", shadowOf(activity.wvTermsOfUse).getLastLoadedUrl());
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf(activity.wvPrivacyPolicy).getLastLoadedUrl());

        // Accept starts disabled and is enabled only while the checkbox is ticked, so two clicks
        // return it to disabled.
        assertFalse(activity.btAccept.isEnabled());
        activity.cbTermsOfUse.performClick();
        assertTrue(activity.btAccept.isEnabled());
        activity.cbTermsOfUse.performClick();
        assertFalse(activity.btAccept.isEnabled());
    }

    @Test
    @Config(qualifiers = "ko")
    public void termsInTheDevicesLanguageWhereTheyExist() throws Exception {
        SenaUtilActivity activity = StartApp.launch();
        // Under the "ko" qualifier, the pages with the _ko suffix are loaded instead.
        assertEquals("file:///android_asset/terms_of_use_ko.html", shadowOf(activity.wvTermsOfUse).getLastLoadedUrl());
        assertEquals("file:///android_asset/privacy_policy_ko.html", shadowOf(activity.wvPrivacyPolicy).getLastLoadedUrl());
    }

    @Test
    public void acceptOpensMainAfterOneSecondAndIsRemembered() throws Exception {
        SenaUtilActivity activity = StartApp.launch();
        activity.cbTermsOfUse.performClick();
        activity.btAccept.performClick();
        // Straight after the click nothing has started yet, because the start is delayed.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Advancing the main looper clock by one second runs the delayed start.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // Asked for a permission again, it still opens main once
        shadowOf(activity.getApplication()).denyPermissions("android.permission.CAMERA");
        // A new launch with CAMERA denied keeps the terms hidden, because acceptance was
        // remembered.
        activity = StartApp.launch();
        assertEquals(View.GONE, activity.llTermsOfUse.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A second poll finding nothing proves that main was started only once.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void declineClosesWithoutMain() throws Exception {
        SenaUtilActivity activity = StartApp.launch();
        activity.btDecline.performClick();
        // Even after the one-second delay, decline starts nothing.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
