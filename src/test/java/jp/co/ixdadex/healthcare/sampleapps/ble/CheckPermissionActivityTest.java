/*
 * Checks that a permission screen finishes with RESULT_OK and reports its verdict in the "result"
 * extra: FAIL when its request is denied, and SUCCESS when the request is granted, when coarse
 * location is already held, or when the SDK is below M. answer builds one screen with Robolectric
 * and plays its request. answersSuccessOrFail is static and public so tests in other packages can
 * run the same checks on their own screen class.
 */
package jp.co.ixdadex.healthcare.sampleapps.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CheckPermissionActivityTest {

    /** Opens the screen and, if it asks, answers with the given result; returns the screen's answer. */
    public static String answer(Class<? extends Activity> screenClass, Integer given) {
        Activity screen = Robolectric.buildActivity(screenClass).setup().get();
        // request is null when the screen asked for nothing, so given must then be null, since
        // reading requestedPermissions would throw.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        if (given != null) {
            int[] results = new int[request.requestedPermissions.length];
            // Every requested permission gets the same answer; for example, two permissions denied
            // gives {-1, -1}.
            java.util.Arrays.fill(results, given);
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent().getStringExtra("result");
    }

    public static void answersSuccessOrFail(Class<? extends Activity> screenClass) {
        assertEquals("FAIL", answer(screenClass, PackageManager.PERMISSION_DENIED));
        assertEquals("SUCCESS", answer(screenClass, PackageManager.PERMISSION_GRANTED));
        // From here on the app holds coarse location, so the screen should finish without asking,
        // which is why given is null.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals("SUCCESS", answer(screenClass, null));
        // below Android M the permissions come with the install: nothing is asked
        int sdk = Build.VERSION.SDK_INT;
        // Setting SDK_INT to 22 sends the screen down its pre-M path. The finally restores the
        // real value so later tests are not affected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            assertEquals("SUCCESS", answer(screenClass, null));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void answersSuccessOrFail() {
        answersSuccessOrFail(CheckPermissionActivity.class);
    }
}
