/*
 * Starts MainActivity with Robolectric, with and without the Play services package. With the
 * package it checks what starting sets up: the activity instance, CrashHandler as the default
 * handler, an AdWordsConversion log, a notification permission request with code 555, and billing,
 * which ends on destroy. Without the package, billing stays off and no dialog is shown. The
 * default uncaught-exception handler is saved before each test and put back after it.
 */
package com.dalrolio.rummyfun101.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private Thread.UncaughtExceptionHandler previousHandler;

    /** Installs the Play services package, as on a phone that has it. */
    static void installPlayServices()
    {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Before
    public void keepDefaultHandler()
    {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void restoreDefaultHandler()
    {
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
    }

    @Test
    public void startWithPlayServicesInstallsCrashHandlerAsksNotificationsAndStartsBilling()
    {
        installPlayServices();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Runs posted work such as the billing connection before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(activity, MainActivity.getInstance());
        // The singleton itself is the default handler after start.
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        assertFalse(ShadowLog.getLogsForTag("AdWordsConversion").isEmpty());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(555, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        assertTrue(GooglePay.getIsInit());

        controller.pause().stop().destroy();
        // Destroying the activity ends billing.
        assertFalse(GooglePay.getIsInit());
    }

    @Test
    public void startWithoutPlayServicesLeavesBillingOffAndShowsNoDialog()
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(GooglePay.getIsInit());
        // getLatestDialog is null when no dialog was shown in this test.
        assertNull(ShadowDialog.getLatestDialog());
        controller.pause().stop().destroy();
    }
}
