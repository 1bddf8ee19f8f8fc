/*
 * Stand-in for the program's sign-in site (design.md): the sign-in server at <site>../dlb and the
 * log upload at <site>log.jsp, in the form that itec.permissions.Login and
 * itec.biz.dlb.AbstractAccess read. Users and roles come from the site folder's users.properties:
 *
 *   user.NAME=PASSWORD            a user the site knows
 *   user.NAME.roles=ROLE[,ROLE]   the roles the user gets (Selene-Default-Role)
 *   user.NAME.expired=true        the user's password has expired (answered 403)
 *   role.ROLE=FAMILY:LEVEL[,...]  a role's data permissions, e.g. ENGINE:50
 *
 * A known user with the right password gets 200, the headers Selene-User and Selene-Default-Role,
 * and the roles as IXB XML; anyone else gets 401. Uploaded logs are kept in the folder's logs/.
 * Every other request goes to the file handler.
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

class SignIn implements HttpHandler {

	private final File usersFile;
	private final File logs;
	private final HttpHandler files;

	SignIn(File usersFile, File folder, HttpHandler files) {
		this.usersFile = usersFile;
		this.logs = new File(folder, "logs");
		this.files = files;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().normalize().getPath();
		if (path.endsWith("/dlb")) {
			try (exchange) {
				int status = signIn(exchange);
				System.out.println("sign-in " + path + " " + status);
			}
		} else if (path.endsWith("/log.jsp") && "POST".equals(exchange.getRequestMethod())) {
			try (exchange) {
				String name = exchange.getRequestURI().getQuery().replaceFirst("^name=", "").replaceAll("[^\\w.@-]", "_");
				logs.mkdirs();
				try (InputStream in = exchange.getRequestBody();
						OutputStream out = new FileOutputStream(new File(logs, name + ".zip"))) {
					in.transferTo(out);
				}
				exchange.sendResponseHeaders(200, -1);
				System.out.println("log upload " + name);
			}
		} else {
			files.handle(exchange);
		}
	}

	private int signIn(HttpExchange exchange) throws IOException {
		Properties users = new Properties();
		try (InputStream in = new FileInputStream(usersFile)) {
			users.load(in);
		}
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String[] credentials = auth == null || !auth.startsWith("Basic ") ? new String[0]
				: new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
		if (credentials.length != 2 || !credentials[1].equals(users.getProperty("user." + credentials[0]))) {
			exchange.sendResponseHeaders(401, -1);
			return 401;
		}
		String user = credentials[0];
		if (Boolean.parseBoolean(users.getProperty("user." + user + ".expired"))) {
			exchange.sendResponseHeaders(403, -1);
			return 403;
		}
		String roles = users.getProperty("user." + user + ".roles", "").trim();
		StringBuilder xml = new StringBuilder("<roles xmlns:ixb=\"urn:itec:ixb\">");
		for (String role : roles.isEmpty() ? new String[0] : roles.split("\\s*,\\s*")) {
			xml.append("<itec.biz.Role name=\"").append(role).append("\">");
			for (String p : users.getProperty("role." + role, "").split("\\s*,\\s*")) {
				String[] familyLevel = p.split(":");
				if (familyLevel.length == 2) {
					xml.append("<permissions ixb:class=\"itec.biz.dlb.DataPermission\" family=\"").append(familyLevel[0])
							.append("\" level=\"").append(familyLevel[1]).append("\"/>");
				}
			}
			xml.append("</itec.biz.Role>");
		}
		byte[] body = xml.append("</roles>").toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Selene-User", user);
		exchange.getResponseHeaders().set("Selene-Default-Role", roles);
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		return 200;
	}
}
