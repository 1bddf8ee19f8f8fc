/*
 * Stand-in for the program's update and calibration site (design.md): a plain
 * HTTP server on 127.0.0.1 that serves the files of a local folder. GET of a
 * file answers it whole, or from a byte on ("Range: bytes=N-", for resumed
 * downloads); WAC requests are taken by WacUpload; anything else is 404. Each
 * request is printed.
 *
 * SiteServer FOLDER [PORT]   (PORT: else -Dstandin.port, else 8090)
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class SiteServer {

	public static final int DEFAULT_PORT = 8090;

	/** Starts the server on 127.0.0.1 (port 0: any free port). */
	public static HttpServer start(File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(
				InetAddress.getLoopbackAddress(), port), 0);
		File users = new File(folder, "users.properties");
		HttpHandler files = new WacUpload(folder, new FileHandler(folder));
		server.createContext("/", users.isFile() ? new SignIn(users, folder, files) : files);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: SiteServer FOLDER [PORT]");
			System.exit(2);
		}
		int port = args.length > 1 ? Integer.parseInt(args[1]) : Integer
				.getInteger("standin.port", DEFAULT_PORT);
		start(new File(args[0]), port);
		System.out.println("Serving " + args[0] + " on http://127.0.0.1:"
				+ port + "/");
	}

	/** Answers GET with the files under one folder. */
	static class FileHandler implements HttpHandler {

		private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

		private final Path root;

		FileHandler(File folder) throws IOException {
			root = folder.getCanonicalFile().toPath();
		}

		@Override
		public void handle(HttpExchange exchange) throws IOException {
			try (exchange) {
				File file = new File(root.toFile(), exchange.getRequestURI()
						.getPath()).getCanonicalFile();
				int status = answer(exchange, file);
				System.out.println(exchange.getRequestMethod() + " "
						+ exchange.getRequestURI() + " " + status);
			}
		}

		private int answer(HttpExchange exchange, File file) throws IOException {
			if (!"GET".equals(exchange.getRequestMethod())
					|| !file.toPath().startsWith(root) || !file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				return 404;
			}
			long length = file.length();
			long from = 0;
			int status = 200;
			String range = exchange.getRequestHeaders().getFirst("Range");
			Matcher m = RANGE.matcher(range == null ? "" : range);
			if (m.matches()) {
				from = Long.parseLong(m.group(1));
				if (from >= length) {
					exchange.getResponseHeaders().set("Content-Range",
							"bytes */" + length);
					exchange.sendResponseHeaders(416, -1);
					return 416;
				}
				exchange.getResponseHeaders().set("Content-Range",
						"bytes " + from + "-" + (length - 1) + "/" + length);
				status = 206;
			}
			exchange.sendResponseHeaders(status, length == from ? -1 : length
					- from);
			try (InputStream in = new FileInputStream(file)) {
				in.skipNBytes(from);
				in.transferTo(exchange.getResponseBody());
			}
			return status;
		}
	}
}
