package com.e1c.mobile;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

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
        ShadowApp.reset();
        app = Robolectric.buildActivity(App.class).setup().get();
        ShadowApp.reset();
    }

    AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    void click(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    ShadowActivity.PermissionsRequest asked() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getLastRequestedPermission();
    }

    @Test
    public void grantedRequestIsAnsweredTrueAndNamesKept() {
        App.requestPermission(7, new String[] {CAMERA});
        ShadowActivity.PermissionsRequest req = asked();
        assertArrayEquals(new String[] {CAMERA}, req.requestedPermissions);
        assertTrue(app.getSharedPreferences("prefs.dat", Context.MODE_PRIVATE).contains(CAMERA));
        app.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[] {PERMISSION_GRANTED});
        assertEquals("[permission 7 true]", ShadowApp.calls.toString());
    }

    @Test
    public void denialAsksAgainThenGivingUpAnswersFalseOnce() {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        App.requestPermission(8, new String[] {CAMERA});
        ShadowActivity.PermissionsRequest req = asked();
        app.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[] {PERMISSION_DENIED});
        assertEquals("Permission title", shadowOf(dialog()).getTitle().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest again = shadowOf(app).getLastRequestedPermission();
        assertEquals(req.requestCode, again.requestCode);
        app.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[] {PERMISSION_DENIED});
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
        assertEquals(9500, started.requestCode);
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, started.intent.getAction());
        shadowOf(app).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("[permission 5 false]", ShadowApp.calls.toString());
        assertTrue(App.permissionResults.isEmpty());
        assertFalse(App.storageAccessRequested);
    }

    @Test
    public void libraryRedirectAnswersFromThe9501ResultWithTheNewGrant() {
        App.requestLibraryAccess(6);
        click(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(9501, started.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.intent.getAction());
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO);
        shadowOf(app).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("[permission 6 true]", ShadowApp.calls.toString());
    }

    @Test
    public void cancellingARedirectAnswersFalseAtOnce() {
        App.requestStorageAccess(9);
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("[permission 9 false]", ShadowApp.calls.toString());
        assertFalse(App.storageAccessRequested);
        assertNull(shadowOf(app).getNextStartedActivityForResult());
    }
}
