/*
 * Checks CrashHandler as the default handler for uncaught exceptions. A crash on another thread is
 * sent as a GET request whose URL is the server URL with the URL-encoded report after content=,
 * and the exception then goes on to the handler that was the default before. The first test acts
 * as the server with a loopback ServerSocket and reads the request line. The second test points at
 * a port that was just closed, and checks that repeated init on both the main and the tr
 * CrashHandler hands the crash on exactly once. The JVM-wide default handler is put back after
 * each test.
 */
package com.dalrolio.rummyfun101.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest
{
    /**
     * Read when JUnit builds the instance, which it does once per test, so the handler from before
     * the test is restored.
     */
    private final Thread.UncaughtExceptionHandler originalHandler = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreDefaultHandler()
    {
        Thread.setDefaultUncaughtExceptionHandler(originalHandler);
    }

    @Test
    public void uncaughtExceptionIsReportedToTheServerThenHandedToThePreviousHandler() throws Exception
    {
        final AtomicReference<Throwable> handedOn = new AtomicReference<Throwable>();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.set(ex));

        // Port 0 picks any free port; the backlog is 1 and the socket listens on loopback only.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            // accept gives up after 10 seconds instead of hanging the build when no request comes.
            server.setSoTimeout(10000);
            CrashHandler handler = CrashHandler.getInstance();
            handler.init(RuntimeEnvironment.getApplication());
            handler.setUserId(42);
            handler.setServerUrl("http://127.0.0.1:" + server.getLocalPort() + "/api/uploadclienterror?content=");

            RuntimeException crash = new RuntimeException("card deck exploded");
            // Thrown on its own thread so that the default handler runs there and the test thread
            // stays free to accept the request.
            Thread game = new Thread(() -> { throw crash; });
            game.start();

            // The socket never answers, so the test sees the request while the handler still waits.
            try (Socket request = server.accept())
            {
                String requestLine = new BufferedReader(new InputStreamReader(request.getInputStream(),
                        StandardCharsets.UTF_8)).readLine();
                assertTrue(requestLine, requestLine.startsWith("GET /api/uploadclienterror?content="));
                // Takes the text between content= (8 characters) and the last " HTTP/" of a line
                // such as "GET /api/uploadclienterror?content=UID%3A42... HTTP/1.1", then
                // URL-decodes it.
                String report = URLDecoder.decode(requestLine.substring(requestLine.indexOf("content=") + 8,
                        requestLine.lastIndexOf(" HTTP/")), "UTF-8");
                for (String line : new String[]{"UID:42\n", "\nBrand:", "\nModel:", "\nOS:", "\nVersion:",
                        "\nversionCode:", "\nTotalMemory:", "\nAvailMemory:", "card deck exploded"})
                    assertTrue(line + " in " + report, report.contains(line));

                // Waits at most 10 seconds for the crashing thread to end.
                game.join(10000);
                assertSame(crash, handedOn.get());
            }
        }
    }

    /** MainActivity recreated: init runs again on the installed singleton, in both versions. */
    @Test
    public void secondInitStillHandsTheCrashToTheFirstPreviousHandler() throws Exception
    {
        int closedPort;
        // Opens the socket only to learn a free port; closing it leaves nothing listening there,
        // so the upload is refused.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            closedPort = probe.getLocalPort();
        }
        String url = "http://127.0.0.1:" + closedPort + "/api/uploadclienterror?content=";
        final AtomicInteger handedOn = new AtomicInteger();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.incrementAndGet());

        CrashHandler handler = CrashHandler.getInstance();
        com.dalrolio.rummyfun101.tr.CrashHandler trHandler = com.dalrolio.rummyfun101.tr.CrashHandler.getInstance();
        // Each init gets a new activity, as when MainActivity is recreated.
        for (int i = 0; i < 2; i++)
        {
            handler.init(Robolectric.setupActivity(Activity.class));
            handler.setServerUrl(url);
        }
        for (int i = 0; i < 2; i++)
        {
            trHandler.init(Robolectric.setupActivity(Activity.class));
            trHandler.setServerUrl(url);
        }

        Thread game = new Thread(() -> { throw new RuntimeException("second deal"); });
        game.start();
        game.join(10000);
        // The thread has ended within 10 seconds although the upload failed.
        assertFalse(game.isAlive());
        // 1, not 0 or 2: four init calls over the two singletons still pass the crash to the
        // test's handler once.
        assertEquals(1, handedOn.get());
    }
}
