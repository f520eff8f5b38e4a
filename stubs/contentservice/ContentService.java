/*
 * STAND-IN for the content service that the Batch filters (and the workflow tasks) call
 * through com.caltarix.cascade.util.URLInvoker. The real service cannot be had; this one
 * serves the files of a folder of its own on this machine, written from the callers only.
 */
package contentservice;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers the calls that the Batch filters make on <i>url</i>:
 * <ul>
 * <li>GET ?uri&amp;userID&amp;group - check out: returns the file and locks it for the user
 * <li>multipart POST ?uri&amp;userID&amp;group&amp;simulation with the part formFile - check in:
 *     replaces the file (unless simulation is true) and releases the lock
 * <li>GET ?uri&amp;userID&amp;group&amp;unlock=true - releases the lock
 * <li>GET ?uri&amp;userID&amp;group&amp;destination - push: copies the file to
 *     &lt;push folder&gt;/&lt;destination&gt;/&lt;uri&gt;
 * </ul>
 * Errors are answered with an <code>&lt;exception&gt;</code> element, which the filters put
 * into their messages.
 */
public class ContentService
{
    private final File folder;
    private final File pushFolder;
    /** uri to the userID holding its check-out lock */
    private final Map<String, String> locks = new HashMap<String, String>();
    private HttpServer server;

    public ContentService(File folder, File pushFolder)
    {
        this.folder = folder;
        this.pushFolder = pushFolder;
    }

    /**
     * Starts serving on the loopback address; port 0 takes a free port.
     * @return the url to give the Batch filters
     */
    public String start(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try
            {
                handle(exchange);
            }
            finally
            {
                exchange.close();
            }
        });
        server.start();
        return getUrl();
    }

    public String getUrl()
    {
        return "http://localhost:" + server.getAddress().getPort() + "/content";
    }

    public void stop()
    {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        Map<String, String> query = new HashMap<String, String>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null)
        {
            for (String pair : rawQuery.split("&"))
            {
                int eq = pair.indexOf('=');
                if (eq > 0)
                {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        String uri = query.get("uri");
        String user = query.get("userID");
        if (uri == null)
        {
            reply(exchange, 400, "<exception>No uri given.</exception>");
            return;
        }
        File file = new File(folder, uri);
        String holder = locks.get(uri);
        if (exchange.getRequestMethod().equals("POST"))
        {
            byte[] content = formFile(exchange.getRequestBody().readAllBytes());
            if (content == null)
            {
                reply(exchange, 400, "<exception>No formFile part in the check in of " + uri + ".</exception>");
            }
            else if (holder == null || !holder.equals(user))
            {
                reply(exchange, 409, "<exception>" + uri + " is not checked out by " + user + ".</exception>");
            }
            else
            {
                if (!"true".equals(query.get("simulation")))
                {
                    Files.write(file.toPath(), content);
                }
                locks.remove(uri);
                reply(exchange, 200, "<checkedIn uri=\"" + uri + "\"/>");
            }
        }
        else if ("true".equals(query.get("unlock")))
        {
            if (holder != null && holder.equals(user))
            {
                locks.remove(uri);
            }
            reply(exchange, 200, "<unlocked uri=\"" + uri + "\"/>");
        }
        else if (!file.isFile())
        {
            reply(exchange, 404, "<exception>The content service holds no file " + uri + ".</exception>");
        }
        else if (query.containsKey("destination"))
        {
            File target = new File(new File(pushFolder, query.get("destination")), uri);
            target.getParentFile().mkdirs();
            Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            reply(exchange, 200, "<pushed uri=\"" + uri + "\"/>");
        }
        else if (holder != null && !holder.equals(user))
        {
            reply(exchange, 409, "<exception>" + uri + " is checked out by " + holder + ".</exception>");
        }
        else
        {
            locks.put(uri, user);
            byte[] content = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, content.length);
            exchange.getResponseBody().write(content);
        }
    }

    /**
     * Returns the content of the part named formFile of a multipart body, or null. The
     * boundary is taken from the body's first line.
     */
    private static byte[] formFile(byte[] body) throws IOException
    {
        String text = new String(body, "ISO-8859-1");
        int lineEnd = text.indexOf("\r\n");
        if (!text.startsWith("--") || lineEnd < 0)
        {
            return null;
        }
        String delimiter = "\r\n" + text.substring(0, lineEnd);
        int partStart = lineEnd + 2;
        while (partStart < text.length())
        {
            int headersEnd = text.indexOf("\r\n\r\n", partStart);
            int partEnd = text.indexOf(delimiter, partStart);
            if (headersEnd < 0 || partEnd < headersEnd)
            {
                return null;
            }
            if (text.substring(partStart, headersEnd).contains("name=\"formFile\""))
            {
                return text.substring(headersEnd + 4, partEnd).getBytes("ISO-8859-1");
            }
            partStart = partEnd + delimiter.length() + 2;
        }
        return null;
    }

    private static void reply(HttpExchange exchange, int code, String message) throws IOException
    {
        byte[] bytes = message.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /**
     * Usage: ContentService &lt;folder&gt; [port (8090)] [push folder (&lt;folder&gt;-pushed)]
     */
    public static void main(String[] args) throws IOException
    {
        if (args.length < 1)
        {
            System.out.println("Usage: java contentservice.ContentService <folder> [port] [push folder]");
            System.exit(1);
        }
        File folder = new File(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8090;
        File pushFolder = args.length > 2 ? new File(args[2]) : new File(folder.getPath() + "-pushed");
        ContentService service = new ContentService(folder, pushFolder);
        System.out.println("Content service for " + folder + " at " + service.start(port));
    }
}
