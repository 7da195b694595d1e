/*
 * Exercises how App answers the engine's permission requests: direct runtime requests, where a
 * denial with rationale shows a retry dialog, and storage and library access, which go through a
 * dialog and a settings screen. Every answer is recorded in ShadowApp.calls as "permission handle
 * result". Dialogs and their effects are posted, so the helpers idle the main looper around each
 * click, and answer plays the system's side of a permission request.
 */
package com.e1c.mobile;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runtime permissions and the settings redirects, as the engine asks for them. */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    static final String CAMERA = Manifest.permission.CAMERA;
    App app;

    @Before
    public void start() {
        // Cleared before the activity is built and again after it, so calls made during activity
        // setup do not count.
        ShadowApp.reset();
        app = Robolectric.buildActivity(App.class).setup().get();
        ShadowApp.reset();
    }

    AlertDialog dialog() {
        // Idling first lets a posted dialog show before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Idles after the click so the button's posted effects, such as a new request or the final
     * answer, run before the test checks.
     */
    void click(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The extra that names the permissions in the system's request intent, read back from it and
     * returned in the result.
     */
    static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    /** The user answers the system permission screen: the host returns its result to App. */
    String[] answer(int result) {
        shadowOf(Looper.getMainLooper()).idle();
        // The next activity started for result is taken to be the system permission screen, and
        // every requested name gets the same result.
        ShadowActivity.IntentForResult asked = shadowOf(app).getNextStartedActivityForResult();
        String[] names = asked.intent.getStringArrayExtra(NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        shadowOf(app).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra(NAMES, names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        return names;
    }

    @Test
    public void grantedRequestIsAnsweredTrueAndNamesKept() {
        App.requestPermission(7, new String[] {CAMERA});
        assertArrayEquals(new String[] {CAMERA}, answer(PERMISSION_GRANTED));
        // A granted permission's name is stored as a key in prefs.dat.
        assertTrue(app.getSharedPreferences("prefs.dat", Context.MODE_PRIVATE).contains(CAMERA));
        assertEquals("[permission 7 true]", ShadowApp.calls.toString());
    }

    @Test
    public void denialAsksAgainThenGivingUpAnswersFalseOnce() {
        // With a rationale to show, a denial brings up the "Permission title" dialog instead of
        // answering.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        App.requestPermission(8, new String[] {CAMERA});
        answer(PERMISSION_DENIED);
        assertEquals("Permission title", shadowOf(dialog()).getTitle().toString());
        // The positive button asks again, so nothing is answered yet.
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(ShadowApp.calls.isEmpty());
        answer(PERMISSION_DENIED);
        // The negative button after the second denial gives the single false answer.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("[permission 8 false]", ShadowApp.calls.toString());
        assertFalse(app.getSharedPreferences("prefs.dat", Context.MODE_PRIVATE).contains(CAMERA));
    }

    @Test
    public void storageRedirectAnswersFromThe9500Result() {
        App.requestStorageAccess(5);
        assertEquals("Settings", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        // 9500 marks the all-files-access settings redirect.
        assertEquals(9500, started.requestCode);
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, started.intent.getAction());
        // The app op is allowed before the result comes back, so the answer is taken from the app
        // op.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // RESULT_CANCELED is what returning from settings gives, yet the answer is true, so the
        // result code is not what decides it.
        shadowOf(app).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("[permission 5 true]", ShadowApp.calls.toString());
        // Answering clears the pending request state.
        assertTrue(App.permissionResults.isEmpty());
        assertFalse(App.storageAccessRequested);
    }

    @Test
    public void libraryRedirectAnswersFromThe9501ResultWithTheNewGrant() {
        App.requestLibraryAccess(6);
        click(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        // 9501 marks the app-details settings redirect used for media library access.
        assertEquals(9501, started.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.intent.getAction());
        // Granting both media read permissions before returning is what turns the answer true.
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO);
        shadowOf(app).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("[permission 6 true]", ShadowApp.calls.toString());
    }

    @Test
    public void cancellingARedirectAnswersFalseAtOnce() {
        App.requestStorageAccess(9);
        // Declining the redirect answers false during the click, and no settings screen is
        // started.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("[permission 9 false]", ShadowApp.calls.toString());
        assertFalse(App.storageAccessRequested);
        assertNull(shadowOf(app).getNextStartedActivityForResult());
    }
}
