/*
 * Widens the level check to checks by act and family and by permission. Registered listeners are
 * told of changes through an AccessChangeEvent.
 */
package itec.biz.dlb;

import com.torriza.vei.permission.Permission;

/**
 * A user's access: data levels, permitted acts and permissions, with notice of changes.
 */
public interface Access extends com.torriza.vei.permission.Access {

	/** @return true when the user may do the act on the family (a null family means any). */
	boolean hasPermission(ActType act, Family family);

	/** @return true when one of the user's roles implies the permission. */
	boolean hasPermission(Permission permission);

	void addAccessChangeListener(AccessChangeListener listener);
}
