/*
 * Stand-in for the RSVP report process: the HTTP server the report service (059) reaches directly when it runs
 * reports without the dispatcher. It listens where the report service looks for it: the environment variables
 * reportservice_rsvp_host and reportservice_rsvp_port (localhost and 5555 when unset), from the start of the web
 * application at /rsvp to its end.
 *  - POST /config and POST /cclconfiguration: the process and client library configuration (XML), kept;
 *  - POST /warp: a bus request (SOAP) answered by Renderer; the process answers 503 until it has both configurations;
 *  - GET /warp?b_action=rc&p=PASSPORT&f=FILE[&part=NAME]: an output it rendered for that passport (Renderer).
 * A connection may open with a prologue, one line naming the kind of work (light or heavy), before its request.
 * Each connection carries one request (Connection: close).
 */
package biservices.rsvp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class RsvpStandIn implements ServletContextListener {

	private ServerSocket server;
	private ExecutorService threads;
	private final Renderer renderer = new Renderer();

	@Override
	public void contextInitialized(ServletContextEvent event) {
		String host = System.getenv().getOrDefault("reportservice_rsvp_host", "localhost");
		String port = System.getenv().get("reportservice_rsvp_port");
		try {
			server = new ServerSocket(port == null ? 5555 : Integer.parseInt(port), 50, InetAddress.getByName(host));
		} catch (IOException | NumberFormatException e) {
			throw new IllegalStateException("The RSVP stand-in cannot listen on " + host + ":" + port + ": " + e, e);
		}
		threads = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "rsvp-standin");
			t.setDaemon(true);
			return t;
		});
		threads.execute(this::accept);
		event.getServletContext().log("RSVP stand-in listening on " + server.getLocalSocketAddress());
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		try {
			server.close();
		} catch (IOException e) {
			// closing anyway
		}
		threads.shutdownNow();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				threads.execute(() -> serve(socket));
			} catch (SocketException closed) {
				return;
			} catch (IOException e) {
				// the next connection
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			String line = readLine(in);
			if (line != null && !line.contains(" ")) {
				// the prologue: light or heavy work; one kind of thread serves both here
				line = readLine(in);
			}
			if (line == null) {
				return;
			}
			String[] request = line.split(" ");
			Map<String, String> headers = new HashMap<>();
			for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
				int colon = h.indexOf(':');
				if (colon > 0) {
					headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
				}
			}
			byte[] body = body(in, headers);
			Renderer.Answer answer = answer(request[0], request.length > 1 ? request[1] : "/", body);
			write(s.getOutputStream(), answer);
		} catch (IOException e) {
			// the caller went away
		}
	}

	private Renderer.Answer answer(String method, String target, byte[] body) {
		int q = target.indexOf('?');
		String path = q < 0 ? target : target.substring(0, q);
		Map<String, String> query = query(q < 0 ? "" : target.substring(q + 1));
		if ("POST".equals(method) && ("/config".equals(path) || "/cclconfiguration".equals(path))) {
			return renderer.configure(path.substring(1), body);
		}
		if ("/warp".equals(path) && "POST".equals(method)) {
			return renderer.bus(body);
		}
		if ("/warp".equals(path) && "GET".equals(method) && "rc".equals(query.get("b_action"))) {
			return renderer.cached(query.get("p"), query.get("f"), query.get("part"));
		}
		return Renderer.Answer.text(404, "Not Found", "No " + method + " " + path + " here.");
	}

	private static Map<String, String> query(String query) {
		Map<String, String> values = new HashMap<>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	private static byte[] body(InputStream in, Map<String, String> headers) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
			for (String size = readLine(in); size != null; size = readLine(in)) {
				int n = Integer.parseInt(size.split(";")[0].trim(), 16);
				if (n == 0) {
					for (String trailer = readLine(in); trailer != null && !trailer.isEmpty(); trailer = readLine(in)) {
						// trailers are not used
					}
					break;
				}
				out.write(in.readNBytes(n));
				readLine(in);
			}
		} else if (headers.containsKey("content-length")) {
			out.write(in.readNBytes(Integer.parseInt(headers.get("content-length"))));
		}
		return out.toByteArray();
	}

	/** A line ended by CRLF (or LF), without its end; null at the end of the stream. */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b != '\n'; b = in.read()) {
			if (b < 0) {
				return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
			}
			if (b != '\r') {
				line.write(b);
			}
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	private static void write(OutputStream out, Renderer.Answer answer) throws IOException {
		String head = "HTTP/1.1 " + answer.status + " " + answer.reason + "\r\nContent-Type: " + answer.contentType + "\r\nContent-Length: "
				+ answer.body.length + "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.write(answer.body);
		out.flush();
	}
}
