/*
 * Checks ImageLoaderUtils.assertValidRequest on five contexts: a live activity and the application
 * are valid, while a finishing activity, a destroyed activity and a ContextWrapper around a
 * destroyed activity are not.
 */
package com.dalrolio.rummyfun101.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderUtilsTest
{
    @Test
    public void onlyLiveActivitiesAndNonActivityContextsAreValid()
    {
        Activity live = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(ImageLoaderUtils.assertValidRequest(live));

        Activity finishing = Robolectric.buildActivity(Activity.class).setup().get();
        // finish() only marks the activity as finishing without destroying it, yet that alone
        // makes the request invalid.
        finishing.finish();
        assertFalse(ImageLoaderUtils.assertValidRequest(finishing));

        ActivityController<Activity> destroyed = Robolectric.buildActivity(Activity.class).setup();
        destroyed.pause().stop().destroy();
        assertFalse(ImageLoaderUtils.assertValidRequest(destroyed.get()));
        // Although the wrapper is not an Activity, it is judged by the destroyed activity inside
        // it.
        assertFalse(ImageLoaderUtils.assertValidRequest(new ContextWrapper(destroyed.get())));

        assertTrue(ImageLoaderUtils.assertValidRequest(RuntimeEnvironment.getApplication()));
    }
}
