/*
 * Checks that FirebaseHelper's token is non-empty and the same on a second call, and that each
 * subscribe or unsubscribe logs the whole topic set under the tag FirebaseMessaging.
 */
package com.dalrolio.rummyfun101.tr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirebaseHelperTest
{
    @Test
    public void tokenIsStableAndTopicsAreSubscribedAndUnsubscribed()
    {
        String token = FirebaseHelper.getFirebaseToken();
        assertFalse(token.isEmpty());
        assertEquals(token, FirebaseHelper.getFirebaseToken());

        FirebaseHelper.subscribeToTopic("tournaments");
        FirebaseHelper.subscribeToTopic("daily_bonus");
        FirebaseHelper.unsubscribeFromTopic("tournaments");

        List<ShadowLog.LogItem> changes = ShadowLog.getLogsForTag("FirebaseMessaging");
        // Entry 1 follows the second subscribe. The set comes out with daily_bonus first, although
        // tournaments was subscribed first.
        assertEquals("topics:[daily_bonus, tournaments]", changes.get(1).msg);
        assertEquals("topics:[daily_bonus]", changes.get(2).msg);
    }
}
