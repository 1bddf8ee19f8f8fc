/*
 * Session type with static lookups for the session resources that ship beside this class, found by
 * name with a ".session" suffix.
 */
package itec.blue.session;

import com.torriza.serviceframework.sessions.SFSession;

import java.io.InputStream;

/**
 * A session of the program. The sessions that come with it are resources named
 * &lt;name&gt;.session next to this class.
 */
public class Session extends SFSession
{
	public static boolean sessionExists(String name)
	{
		// The name has no leading slash, so it is looked up in this class's package.
		return Session.class.getResource(name + ".session") != null;
	}

	/**
	 * @return the stream of the session that comes with the program, or null if there is none
	 */
	public static InputStream getStreamForSession(String name)
	{
		return Session.class.getResourceAsStream(name + ".session");
	}
}
