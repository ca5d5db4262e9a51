package com.dalrolio.rummyfun101.main;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest
{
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

        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            server.setSoTimeout(10000);
            CrashHandler handler = CrashHandler.getInstance();
            handler.init(RuntimeEnvironment.getApplication());
            handler.setUserId(42);
            handler.setServerUrl("http://127.0.0.1:" + server.getLocalPort() + "/api/uploadclienterror?content=");

            RuntimeException crash = new RuntimeException("card deck exploded");
            Thread game = new Thread(() -> { throw crash; });
            game.start();

            // The socket never answers: an answer would make the handler end the process.
            try (Socket request = server.accept())
            {
                String requestLine = new BufferedReader(new InputStreamReader(request.getInputStream(),
                        StandardCharsets.UTF_8)).readLine();
                assertTrue(requestLine, requestLine.startsWith("GET /api/uploadclienterror?content="));
                String report = URLDecoder.decode(requestLine.substring(requestLine.indexOf("content=") + 8,
                        requestLine.lastIndexOf(" HTTP/")), "UTF-8");
                for (String line : new String[]{"UID:42\n", "\nBrand:", "\nModel:", "\nOS:", "\nVersion:",
                        "\nversionCode:", "\nTotalMemory:", "\nAvailMemory:", "card deck exploded"})
                    assertTrue(line + " in " + report, report.contains(line));

                game.join(10000);
                assertSame(crash, handedOn.get());
            }
        }
    }
}
