/*
 * Stand-in for the site's receiver of WAC requests (calibration-update records) at <site>wac.jsp:
 * the body of a POST to wac.jsp?id=ID is kept as the site folder's wac/ID.xml and answered 200.
 * Every other request goes to the next handler.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

class WacUpload implements HttpHandler {

	private final File wac;
	private final HttpHandler next;

	WacUpload(File folder, HttpHandler next) {
		this.wac = new File(folder, "wac");
		this.next = next;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestURI().getPath().endsWith("/wac.jsp") || !"POST".equals(exchange.getRequestMethod())) {
			next.handle(exchange);
			return;
		}
		try (exchange) {
			String id = exchange.getRequestURI().getQuery().replaceFirst("^id=", "").replaceAll("[^\\w.@-]", "_");
			wac.mkdirs();
			Files.copy(exchange.getRequestBody(), new File(wac, id + ".xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
			exchange.sendResponseHeaders(200, -1);
			System.out.println("WAC request " + id);
		}
	}
}
