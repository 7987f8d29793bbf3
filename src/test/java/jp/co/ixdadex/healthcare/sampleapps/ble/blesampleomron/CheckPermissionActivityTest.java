/*
 * Runs the shared permission checks from the ble package's test against this package's own
 * CheckPermissionActivity, expecting the same FAIL and SUCCESS answers.
 */
package jp.co.ixdadex.healthcare.sampleapps.ble.blesampleomron;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckPermissionActivityTest {

    @Test
    public void answersSuccessOrFail() {
        jp.co.ixdadex.healthcare.sampleapps.ble.CheckPermissionActivityTest.answersSuccessOrFail(CheckPermissionActivity.class);
    }
}
