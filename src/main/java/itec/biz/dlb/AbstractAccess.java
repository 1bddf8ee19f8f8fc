/*
 * Holds one user's permission state. Roles are flattened by cachePermissions into acts and levels,
 * and hasPermission and hasLevel query those two lists. Roles arrive by two paths.
 * processHttpResponse takes the user name and default role names from HTTP headers and role
 * objects from the XML body, then stores them. read loads encrypted, gzip-compressed, serialized
 * roles from per-user Preferences. Answers for act and family pairs are cached in two maps, which
 * must be cleared whenever acts change. The stored password hash also supplies the AES key for the
 * stored data.
 */
package itec.biz.dlb;

import com.torriza.vei.permission.Permission;

import itec.biz.Hat;
import itec.biz.Role;
import itec.util.MapK;
import itec.util.WrapK;
import itec.util.incident.Gun;
import itec.xml.XMLObjectUpdater;

import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Store access permissions for the system.
 * <p>
 * Defines access based on domains and permission to carry out various acts.
 * </p>
 */
public class AbstractAccess implements Access {

	static final Log logger = LogFactory.getLog(AbstractAccess.class);

	/**
	 * key2 is the only key store writes. key1 is read only as a fallback when key2 is absent.
	 */
	private static final String key1 = "sa", key2 = "roles";

	private String username;
	private Collection<ActPermission> acts = new ArrayList<ActPermission>();
	private Collection<DataPermission> levels = new ArrayList<DataPermission>();
	private Collection<Role> roles = new ArrayList<Role>();

	/**
	 * Collection of the roles that the user has active.
	 */
	private Collection<String> activeRoles = new ArrayList<String>();
	/**
	 * Collection of the default roles most recently received from the server.
	 */
	private Collection<String> currentRoles = new ArrayList<String>();
	/**
	 * When true, cachePermissions uses only the roles whose names appear in activeRoles.
	 */
	private boolean changeRoles;
	
	
	/**
	 * For each act index, actCache holds the families already found permitted and actNCache holds
	 * those found denied. resetCache clears both whenever acts are rebuilt.
	 */
	private MapK<Integer, Collection<com.torriza.vei.permission.Access.Family>> actCache = WrapK.<Integer, Collection<com.torriza.vei.permission.Access.Family>>wrap(new HashMap<Integer, Collection<com.torriza.vei.permission.Access.Family>>());
	private MapK<Integer, Collection<com.torriza.vei.permission.Access.Family>> actNCache = WrapK.<Integer, Collection<com.torriza.vei.permission.Access.Family>>wrap(new HashMap<Integer, Collection<com.torriza.vei.permission.Access.Family>>());

	/**
	 * When roles or permissions need to be upgraded it is possible some may reference objects 
	 * that can be ignored so allow unknown objects. 
	 */
	private boolean ignoreUnknownObjectInPermissionSet = false;
	protected void setIgnoreUnknownObjectInPermissionSet( boolean value ) {
		ignoreUnknownObjectInPermissionSet = value;
	}
	
	/**
	 * Get the set of roles defined in the system. <br>
	 * @return roles stored in the system. 
	 */
	public Collection<Role> getRoles() {
		return roles;
	}

	/**
	 * Get the roles that are selected by the user.
	 * <p>
	 * @return roles active roles
	 */
	public Collection<String> getActiveRoles() {
		return activeRoles;
	}

	public boolean getChangeRoles() {
		return changeRoles;
	}
	public void setChangeRoles( boolean value) {
		changeRoles = value;
	}

	/**
	 * Get activies permitted to the user.
	 * @return ActPermission collection.
	 */
	public Collection<ActPermission> getActs() {
		return acts;
	}
	/**
	 * Get data access levels defined for the user.
	 * @return DataPermission.
	 */
	public Collection<DataPermission> getLevels() {
		return levels;
	}

	/** Create an access object, reading the stored permissions unless in development mode. */
	public AbstractAccess() {
		// In development mode the selene.dev system property grants a level of 100 and the System
		// act, and the OS user name is used. Preferences are never read in this mode.
		boolean developmentMode = Boolean.getBoolean("selene.dev");
		username = developmentMode ? System.getProperty("user.name") : null;
		if (developmentMode) {
			// If we allow for testing we always get all the access.
			levels.add(new DataPermission(100));
			acts.add(new ActPermission(ActType.System));
			changeRoles = true;
			
			resetCache();
		} else {
			// username is still null here, so read(String) loads nothing. read still flattens the
			// empty role set and notifies listeners.
			read();
		}
	}

	/**
	 * Clear all permissions.
	 */
	protected void clearPermissions() {
		acts.clear();
		levels.clear();
		roles.clear();
		activeRoles.clear();
		currentRoles.clear();
		// This value is provisional. The next cachePermissions call recomputes it from the roles.
		changeRoles = true;
		
		resetCache();
	}

	/**
	 * Add a role to the access set.
	 * @param newRole the role to add.
	 */
	protected void addRole(Role newRole) {
		roles.add(newRole);
		// Adding n roles one by one rebuilds acts and levels n times.
		cachePermissions();
	}
	
	/**
	 * Test whether the user has a permission to do an activity with a given family.
	 * @param act Activity at issue.
	 * @param family Family to check.
	 * @return true when the user has explicit permission, false otherwise.
	 */
	@Override
	public boolean hasPermission(ActType act, com.torriza.vei.permission.Access.Family family) {
		// Checks the allowed cache first, then the denied cache, then scans acts, and remembers
		// the answer. For example, the first call with ActType.System and family F scans acts. If
		// some act implies it, F joins the System entry of actCache and later calls return true
		// without scanning.
		Collection<com.torriza.vei.permission.Access.Family> families = actCache.getK(act.getIndex());
		if ( families == null ) {
			families = new HashSet<com.torriza.vei.permission.Access.Family>();
			actCache.put(act.getIndex(), families);
		}
		// A null family is never treated as cached-allowed, so a permitted hasPermission(act)
		// rescans acts on every call. A null denial is cached in actNCache.
		if ((family != null) && actCache.getK(act.getIndex()).contains(family)) {
			return true;
		}
		
		Collection<com.torriza.vei.permission.Access.Family> nfamilies = actNCache.getK(act.getIndex());
		if ( nfamilies == null ) {
			nfamilies = new HashSet<com.torriza.vei.permission.Access.Family>();
			actNCache.put(act.getIndex(), nfamilies);
		}
		if (actNCache.getK(act.getIndex()).contains(family)) {
			return false;
		}
		
		// Brute force our way through the acls...
		for (ActPermission p : acts) {
			if (p.implies(act, family)) {
				families.add(family);
				return true;
			}
		}

		nfamilies.add(family);
		return false;
	}
	
	@Override
	public boolean hasPermission(Permission p) {
		// A null permission counts as granted.
		if (p == null) {
			return true;
		}
		// Unlike the acts check, this scans every role, whether or not it is active.
		for (Hat r : roles) {
			if (r.hasPermission(p)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Test whether the user has a permission to do an activity.
	 * @param act Activity at issue.
	 * @return true when the user has explicit permission, false otherwise.
	 */
	 public final boolean hasPermission(ActType act) {
		return hasPermission(act, null);
	}

	/**
	 * gets whether some role has been selected for use, or development mode is on.
	 * 
	 * @return true if a role is active or in development mode.
	 */
	public boolean hasPermission() {
		// Returns true in development mode even when no role is active.
		return Boolean.getBoolean("selene.dev") || activeRoles.size() > 0;
	}  

	/**
	 * Determine whether the user has the required data access level for 
	 * a family. 
	 * @param level Integer level to test for.
	 * @param family Family to test.
	 * @return true when the user has the required level, false otherwise.
	 */
	@Override
	public boolean hasLevel(int level, com.torriza.vei.permission.Access.Family family) {
		// For example, with a highest level of 5, hasLevel(5, f) is true and hasLevel(6, f) is
		// false. With no levels the value is -100, so any requirement above -100 fails.
		return getLevel(family) >= level;
	}
	/**
	 * Returns the users' level for a family. 
	 * @param family Family to return the level for.
	 * @return -100 when not set, larger if a valid value is set.
	 */
	public int getLevel(com.torriza.vei.permission.Access.Family family) {
		// Takes the maximum over all data permissions. Any value at or below -100 is ignored.
		int ret = -100;
		for (DataPermission p : levels) {
			if (p.getLevel(family) > ret) {
				ret = p.getLevel(family);
			}
		}
		return ret;
	}
	/**
	 * Set the identity and access rights to that of the username given.
	 * @param username Name of the user to get access for.
	 * @return true when valid, false when the password/username is not in the system.
	 */
	public boolean setUsername(String username, char[] p) {
		try {
			// Compares the hash of the supplied characters with the hash stored under
			// users/name/p. For an unknown user the stored value is null, so the comparison is
			// false. On a match the name is saved as uid and that user's roles are loaded.
			if (Arrays.equals(hashPassword(new String(p).getBytes()),
				Preferences.userNodeForPackage(AbstractAccess.class).node("users").
					node(username).getByteArray("p", null))) {
				doUsername(username);
				read();
				return true;
			}
			return false;
		} catch (NoSuchAlgorithmException e) {
			logger.warn(e);
			return false;
		}
	}
	
	protected void setPassword( String s ) {
		try {
			// Writes under the current username, so the caller must set it first, as
			// processHttpResponse does.
			Preferences.userNodeForPackage(AbstractAccess.class).node("users").
				node(username).putByteArray("p", hashPassword(s.getBytes()));
		} catch (NoSuchAlgorithmException e) {
			logger.warn(e);
		}
	}
	
	private void doUsername(String username) {
		this.username = username;
		// uid records the last user, and null removes it.
		if (username == null)
			Preferences.userNodeForPackage(AbstractAccess.class).remove("uid");
		else
			Preferences.userNodeForPackage(AbstractAccess.class).put("uid", username);
	}
	/**
	 * Get the username of the user. <br>
	 * <p>Null if there has been no attempt to set the name. An access set to default
	 * access has the users' name, calling setUsername is not needed for access to be
	 * determined.</p>
	 * @return Username for the user, null if not set.
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * gets all valid users.
	 * @return all valid users.
	 */
	public static String[] allUsers() {
		try {
			return Preferences.userNodeForPackage(AbstractAccess.class).node("users").childrenNames();
		} catch (BackingStoreException e) {
			logger.fatal("Failed to gather usernames", e);
			return new String[0];
		}
	}
	
	/**
	 * Process a response from an HttpURLConnection.
	 * @param conn Connection that had permissions set back
	 */
	public boolean processHttpResponse(HttpURLConnection conn, Frame dialogParent, char[] password) {
		String un = conn.getHeaderField("Selene-User");
		// A missing or empty Selene-User header returns false before any state changes.
		if ((un == null) || (un.length() == 0)) {
			return false;
		}

		doUsername(un);
		// A null password keeps the existing stored hash, which is also the source of the cipher
		// key.
		if (password != null) {
			setPassword(new String(password));
		}

		// Loads the previously stored role names first, so currentRoles holds the last server
		// defaults for the comparison below.
		read(un);
		
		try {
			if (roleSplitter == null) {
				roleSplitter = Pattern.compile(", ?");
			}
			int i = 1;
			ArrayList<String> defaultRoles = new ArrayList<String>();
			String key;
			// HttpURLConnection uses index 0 for the status line, so the loop starts at 1. Every
			// Selene-Default-Role header is split on a comma and an optional space. For example,
			// "a, b,c" gives a, b, c, and the -1 limit keeps a trailing empty entry.
			while ((key = conn.getHeaderFieldKey(i)) != null) {
				if (key.equalsIgnoreCase("Selene-Default-Role")) {
					String[] roles = roleSplitter.split(conn.getHeaderField(i), -1);
					for (int j = 0; j < roles.length; j++) {
						defaultRoles.add(roles[j]);
					}
				}
				i++;
			}
			//To keep roles consistent when they are not redefined
			if ((activeRoles.size()==0) || (!currentRoles.equals(defaultRoles))) {
				activeRoles.clear();
				activeRoles.addAll( defaultRoles );
			} 
			currentRoles.clear();
			currentRoles.addAll(defaultRoles);

			XMLObjectUpdater xmlObjects = new XMLObjectUpdater(true);
			xmlObjects.setIgnoreUnknownClasses(ignoreUnknownObjectInPermissionSet);
			// The XML body becomes the role list, which is then flattened and persisted. Any
			// exception returns false without notifying listeners, even though the username may
			// already have changed.
			upgradeToRoles(xmlObjects.<Object>parseMultiple(conn.getInputStream(), Object.class));
			cachePermissions();
			store();
		} catch (Exception e) {
			logger.warn("Unable to gather permissions from server connection.", e);
			return false;
		}
		fireAccessChanged();
		return true;
	}
	
	public void read() {
		read(username);
		cachePermissions();
		fireAccessChanged();
	}
	protected void read(String user) {
		if (user != null) {
			Preferences p = Preferences.userNodeForPackage(AbstractAccess.class).node("users").node(user);
			// The newer key is tried first, then the older one.
			byte[] doms = p.getByteArray(key2, null);
			if (doms == null) {
				doms = p.getByteArray(key1, null);
			}
			if (doms != null) {
				ByteArrayInputStream bais = new ByteArrayInputStream(doms);
				Collection r = null;
				try {
					ObjectInputStream is = null;
					try {
						is = new ObjectInputStream(new GZIPInputStream
							(new javax.crypto.CipherInputStream(bais, getCipher(Cipher.DECRYPT_MODE))));
						r = (Collection)is.readObject();
					} catch (Exception f) {
					}
					// Fall back to a plain, unencrypted object input stream
					if (r == null) {
						try {
							bais = new ByteArrayInputStream(doms);
							is = new ObjectInputStream(bais);
							r = (Collection)is.readObject();
						} catch (IOException ioe) {
							logger.debug(ioe);
						}
					}
					
					try {
						// These are the two string collections written after the roles. If they
						// are missing or unreadable, the error is logged and the previous values
						// are kept.
						currentRoles = readStrings(is);
					} catch (Exception f) {
						logger.debug(f);
					}
					
					try {
						activeRoles = readStrings(is);
					} catch (Exception f) {
						logger.debug(f);
					}
					
					if ( is != null ) {
						is.close();
					}
				} catch (Exception ioe) {
					logger.warn("Failed to read ACL.", ioe);
				}
				if (r != null) {
					// Roles are replaced only when the first object was read.
					upgradeToRoles(r);
				}
			}
		}
	}

	private Collection<String> readStrings(ObjectInputStream is) throws IOException, ClassNotFoundException {
		return (Collection)is.readObject();
	}
	
	protected void resetCache() {
		actCache.clear();
		actNCache.clear();
	}
	
	protected void cachePermissions() {
		// acts and levels are rebuilt from scratch, and the roles themselves are untouched.
		acts.clear();
		levels.clear();

		// If one of the roles has ChangeRoles then only the active roles are used.
		ActPermission changeRolePerm = new ActPermission(ActType.ChangeRoles);
		// Recomputed on every call, so setChangeRoles lasts only until the next rebuild. If any
		// role holds ChangeRoles, only active roles contribute.
		changeRoles = false;
		if (roles != null) {
			for (Role r : roles) {
				if (r == null) {
					continue;
				} else if (r.hasPermission(changeRolePerm)) {
					changeRoles = true;
					break;
				}
			}
			
			for (Role r : roles) {
				if (r == null) {
					continue;
				} else if (changeRoles) {
					// This is not an active role so skip it
					if (! activeRoles.contains(r.getName())) {
						continue; 
					}
				}
				List<Permission> rp = r.getPermissions();
				if (rp == null) {
					continue;
				}
				for (Permission p : rp) {
					if (p instanceof DataPermission) {
						addPerm((DataPermission)p, levels);
					} else if (p instanceof ActPermission) {
						addPerm((ActPermission)p, acts);
					}
				}
			}
		}

		// Cleared because earlier allowed or denied answers may no longer hold.
		resetCache();
	}

	@SuppressWarnings("unchecked")
	protected <T extends Permission> void addPerm(T p, Collection<T> pset) {
		for (Permission perm : pset) {
			if (perm.implies(p)) {
				return;
			}
		}
		for (Iterator<T> i = pset.iterator(); i.hasNext();) {
			if (p.implies(i.next())) {
				i.remove();
			}
		}
		pset.add(p);
	}

	public void store() {
		// Without a user, nothing is persisted.
		if (username == null) {
			return;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream(200);
		try {
			ObjectOutputStream os = new ObjectOutputStream(new GZIPOutputStream(
				new javax.crypto.CipherOutputStream(baos, getCipher(Cipher.ENCRYPT_MODE))));
			// The write order (roles, currentRoles, activeRoles) must match the order read uses.
			os.writeObject(roles);
			os.writeObject(currentRoles);
			os.writeObject(activeRoles);
			os.close();
		} catch (java.io.IOException ioe) {
			logger.warn(ioe);
		}

		Preferences.userNodeForPackage(AbstractAccess.class).node("users").
			node(username).putByteArray(key2, baos.toByteArray());
	}

	static private Pattern roleSplitter;
	
	@SuppressWarnings("unchecked")
	private void upgradeToRoles(Collection oldRoles) {
		// If the first element is a Permission, the collection is treated as a bare permission
		// list. It is wrapped in one role, and that role becomes the only active and current role.
		// Otherwise the elements are taken as roles, and an empty collection clears them.
		if ((oldRoles.size() > 0) && (oldRoles.iterator().next() instanceof Permission)) {
			Role r = new Role("Converted Role");
			r.setPermissions(oldRoles);
			roles.clear();
			roles.add(r);
			activeRoles.clear();
			activeRoles.add(r.getName());
			currentRoles.clear();
			currentRoles.add(r.getName());

		} else {
			roles.clear();
			roles.addAll(oldRoles);
		}
	}

	protected final void fireAccessChanged() {
		// Notifies the listeners registered through addAccessChangeListener.
		accessEvents.fire(new AccessChangeEvent(this, this));
	}
	
	protected Gun accessEvents = new Gun();
	
	/* (non-Javadoc)
	 * @see itec.biz.dlb.Access#addAccessChangeListener(itec.biz.dlb.AccessChangeListener)
	 */
	@Override
	public final void addAccessChangeListener(AccessChangeListener listener) {
		accessEvents.addVictim(listener);
	}
	
	public final void removeAccessChangeListener(AccessChangeListener listener) {
		accessEvents.removeVictim(listener);
	}

	private Cipher getCipher(int mode) {
		try {
			// Create key and cipher
			byte[] passwd = Preferences.userNodeForPackage(AbstractAccess.class).node("users").
				node(username).getByteArray("p", new byte[0]);
			byte[] digest = hashPassword(passwd);
			Key key = new SecretKeySpec(digest, 0, 16, "AES");
			IvParameterSpec iv = new IvParameterSpec(digest, 16, 16);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(mode, key, iv);
			return cipher;
		} catch (java.security.GeneralSecurityException e) {
			throw new Error("Failed to cipher.", e);
		}
	}

	private byte[] hashPassword(byte[] passwd) throws NoSuchAlgorithmException {
		// The class name is appended before hashing, so the same password also yields a different
		// hash from a plain SHA-256 of it.
		return MessageDigest.getInstance("SHA-256").digest((new String(passwd) +
				AbstractAccess.class.getName()).getBytes());
	}
}
