// Stand-in for the game's crash report server (not available here). A single-file JDK program:
//   java stubs/server/CrashReportServer.java [port]      (port 36000 by default)
// It answers GET /api/uploadclienterror with 200 and prints the decoded content of each report.

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class CrashReportServer
{
    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 36000;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/api/uploadclienterror", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String content = "";
            if (query != null)
            {
                for (String pair : query.split("&"))
                {
                    if (pair.startsWith("content="))
                        content = URLDecoder.decode(pair.substring("content=".length()), StandardCharsets.UTF_8);
                }
            }
            System.out.println("---- crash report from " + exchange.getRemoteAddress() + " ----");
            System.out.println(content);
            System.out.flush();
            byte[] body = "OK".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Crash report server listening on port " + port);
    }
}
