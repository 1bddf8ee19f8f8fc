/*
 * Fakes the servlet API with dynamic proxies and sends two GET requests to VisitServlet. The
 * context holds the database-url parameter and one attribute map shared by both requests, while
 * each request gets its own map, so counts of 1 then 2 show the first request's visit was
 * committed.
 */
package itec.pos;

import static org.junit.Assert.assertEquals;

import itec.pos.dbm.DBM;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServletSupportTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static <T> T fake(Class<T> type, InvocationHandler h) {
		// Every call on the proxy goes to the handler, whatever the interface method.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, h));
	}

	/**
	 * A context, session and request that keep attributes in maps.
	 */
	private String get(VisitServlet servlet, ServletContext context) throws Exception {
		// Every session method returns the context.
		HttpSession session = fake(HttpSession.class, (p, m, a) -> context);
		Map<Object, Object> attributes = new HashMap<Object, Object>();
		// Every request method other than these is handled as removeAttribute of its first
		// argument.
		HttpServletRequest request = fake(HttpServletRequest.class, (p, m, a) -> switch (m.getName()) {
			case "getSession" -> session;
			case "getAttribute" -> attributes.get(a[0]);
			case "setAttribute" -> attributes.put(a[0], a[1]);
			default -> attributes.remove(a[0]);
		});
		StringWriter out = new StringWriter();
		// Each call on the response returns a new autoflushing writer over the same buffer, so
		// println output reaches out.
		servlet.doGet(request, fake(HttpServletResponse.class, (p, m, a) -> new PrintWriter(out, true)));
		return out.toString().trim();
	}

	@Test
	public void eachRequestCommitsItsTransaction() throws Exception {
		File db = new File(tmp.getRoot(), "visits.dbm");
		DBM.createDBM(db.getPath()).close();
		Map<Object, Object> attributes = new HashMap<Object, Object>();
		// getInitParameter answers only "database-url"; every other call besides getAttribute is
		// stored as setAttribute(name, value) in the shared map.
		ServletContext context = fake(ServletContext.class, (p, m, a) -> switch (m.getName()) {
			case "getInitParameter" -> a[0].equals("database-url") ? "dbm:" + db : null;
			case "getAttribute" -> attributes.get(a[0]);
			default -> attributes.put(a[0], a[1]);
		});
		VisitServlet servlet = new VisitServlet();
		// The same context is passed twice, so the second request sees the database and context
		// attributes the first left behind.
		assertEquals("visits: 1", get(servlet, context));
		assertEquals("visits: 2", get(servlet, context));
	}
}
