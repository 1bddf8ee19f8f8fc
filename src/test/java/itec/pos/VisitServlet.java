/*
 * Each GET takes the Pos that ServletSupport ties to the request, stores a new Visit, counts every
 * stored Visit through the extent without subclasses and commits. rollback runs in finally whether
 * or not the commit was reached, and the count is written only after that block completes.
 */
package itec.pos;

import java.io.IOException;
import java.io.Serializable;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Example servlet: each request stores a Visit in the database that the context parameter
 * database-url names (e.g. dbm:/var/lib/visits.dbm) and commits with the request.
 */
public class VisitServlet extends HttpServlet {
	public static class Visit implements Serializable {
		/**
		 * Set once, when the visit is created.
		 */
		final long time = System.currentTimeMillis();
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		int visits = 0;
		try {
			Pos pos = ServletSupport.getPos(request);
			pos.makePersistent(new Visit());
			// The count includes the visit just stored, so the first request reports 1.
			for (Object v : pos.getExtent(Visit.class, false)) visits++;
			ServletSupport.commit(request);
		} finally {
			ServletSupport.rollback(request);
		}
		response.getWriter().println("visits: " + visits);
	}
}
