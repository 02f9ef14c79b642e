/*
 * Checks that the privacy-policy and terms buttons on edit account start their info activities for
 * a result, and that closing each one sends a result back. That result clears the fragment's
 * infoIntentActive flag and logs a line under the "HomeActivity" tag. Robolectric does not run a
 * started activity by itself, so openAndClose does the whole round trip by hand: it builds the
 * activity from the recorded intent, taps its done button and delivers the result to mActivity.
 */
package com.renbetec.bactrackviewtest;

import android.app.Activity;
import android.content.Intent;

import com.renbetec.bactrackviewtest.activities.PrivacyPolicyActivity;
import com.renbetec.bactrackviewtest.activities.TermsOfServiceActivity;
import com.renbetec.bactrackviewtest.fragments.EditAccountFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest extends AppSteps {

    @Test
    public void infoScreensOpenFromEditAccountAndReportBackWhenClosed() throws Exception {
        logIn("alice", "alicepass1");
        tap(R.id.homescreen_image_button);
        // The edit screen appears after a fragment transaction, so the test waits for it before
        // taking the fragment.
        waitUntil("edit account", () -> visible(mActivity, EditAccountFragment.class) != null);
        EditAccountFragment edit = visible(mActivity, EditAccountFragment.class);
        openAndClose(edit, R.id.edit_account_privacy_policy_button, PrivacyPolicyActivity.class, R.id.info_privacy_done_button);
        // Both calls use the same fragment, so the second round also checks that the flag rises
        // again after the first round cleared it.
        openAndClose(edit, R.id.edit_account_terms_button, TermsOfServiceActivity.class, R.id.info_terms_done_button);
    }

    private void openAndClose(EditAccountFragment edit, int button, Class<? extends Activity> type, int done) {
        // Clears the captured log so the check at the end matches only entries written during this
        // round.
        ShadowLog.clear();
        edit.getView().findViewById(button).performClick();
        // The flag is set as soon as the info activity is requested, before any result comes back.
        assertTrue(edit.infoIntentActive);
        Intent started = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), started.getComponent().getClassName());

        // Builds the info activity from the exact intent the app started, so it gets the same
        // extras.
        Activity info = Robolectric.buildActivity(type, started).setup().get();
        info.findViewById(done).performClick();
        assertTrue(info.isFinishing());
        // Hands the info activity's result code and data back to mActivity under the original
        // intent, so the app sees it as the reply to its own request.
        shadowOf(mActivity).receiveResult(started, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        idle();
        // The flag is cleared only after the result is handled on the looper, which is why idle()
        // runs first.
        assertFalse(edit.infoIntentActive);
        assertTrue(ShadowLog.getLogsForTag("HomeActivity").stream()
                .anyMatch(log -> log.msg.startsWith("Info activity (Terms of use, privacy policy) ended")));
    }
}
