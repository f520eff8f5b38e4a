/*
 * STAND-IN for the Load Traffic Controller (LTC) HTTP service, which cannot be had. It lets
 * LtcLoadClient run against this machine; it is not the real controller.
 */
package standin.ltc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Answers {@code GET /ltc?XML=<ltc.autorequest>} with an {@code <ltc.response>} holding one
 * response per request: "success" with a new request.id when every dataset of the request is in
 * one of the pickup folders, otherwise the reason and no request.id.
 *
 * Start: {@code java standin.ltc.LoadTrafficController <port> <pickupDir> [<pickupDir>...]}
 */
public class LoadTrafficController {

	private static int nextRequestId = 1;

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("USAGE LoadTrafficController <port> <pickupDir> [<pickupDir>...]");
			System.exit(1);
		}
		File[] pickupDirs = new File[args.length - 1];
		for (int i = 1; i < args.length; i++) {
			pickupDirs[i - 1] = new File(args[i]);
		}
		HttpServer server = start(Integer.parseInt(args[0]), pickupDirs);
		System.out.println("LTC stand-in listening on http://127.0.0.1:" + server.getAddress().getPort() + "/ltc");
	}

	/**
	 * Starts the stand-in on the loopback address; port 0 takes a free port.
	 */
	public static HttpServer start(int port, final File[] pickupDirs) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/ltc", exchange -> handle(exchange, pickupDirs));
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange, File[] pickupDirs) throws java.io.IOException {
		int status = 200;
		String reply;
		try {
			String query = exchange.getRequestURI().getRawQuery();
			if (query == null || !query.startsWith("XML=")) {
				throw new IllegalArgumentException("missing XML parameter");
			}
			String request = URLDecoder.decode(query.substring(4), StandardCharsets.UTF_8);
			System.out.println("LTC request: " + request);
			reply = answer(request, pickupDirs);
		} catch (Exception e) {
			status = 400;
			reply = "<error>" + e.getMessage() + "</error>";
		}
		System.out.println("LTC reply: " + reply);
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	static String answer(String request, File[] pickupDirs) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setExpandEntityReferences(false);
		Document doc = factory.newDocumentBuilder().parse(
				new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8)));
		StringBuffer reply = new StringBuffer("<ltc.response><responses>");
		NodeList requests = doc.getElementsByTagName("request");
		for (int i = 0; i < requests.getLength(); i++) {
			NodeList names = ((Element) requests.item(i)).getElementsByTagName("datasetname");
			String missing = names.getLength() == 0 ? "request has no dataset" : null;
			for (int j = 0; j < names.getLength() && missing == null; j++) {
				String name = names.item(j).getTextContent();
				if (!inPickup(name, pickupDirs)) {
					missing = "dataset " + name + " is not in the pickup folder";
				}
			}
			reply.append("<response>");
			if (missing == null) {
				reply.append("<response.text>success</response.text><response.data><request.id>")
						.append(nextRequestId()).append("</request.id></response.data>");
			} else {
				reply.append("<response.text>").append(missing).append("</response.text>");
			}
			reply.append("</response>");
		}
		return reply.append("</responses></ltc.response>").toString();
	}

	private static boolean inPickup(String name, File[] pickupDirs) {
		for (int i = 0; i < pickupDirs.length; i++) {
			if (new File(pickupDirs[i], name).isFile()) {
				return true;
			}
		}
		return false;
	}

	private static synchronized int nextRequestId() {
		return nextRequestId++;
	}
}
