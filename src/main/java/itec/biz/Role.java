/*
 * Keeps a name and an ordered list of permissions. hasPermission asks each permission in turn
 * whether it implies the one asked for, and stops at the first that does.
 */
package itec.biz;

import com.torriza.vei.permission.Permission;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A named set of permissions given to users.
 */
public class Role implements Hat, Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private List<Permission> permissions = new ArrayList<Permission>();

	public Role() {
	}

	public Role(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the list itself, so changes made through it change the role.
	 */
	public List<Permission> getPermissions() {
		return permissions;
	}

	/** Replaces the role's permissions with a copy of the given ones. */
	public void setPermissions(Collection<? extends Permission> permissions) {
		// Copying keeps later changes to the caller's collection out of the role. A null argument
		// throws.
		this.permissions = new ArrayList<Permission>(permissions);
	}

	public void addPermission(Permission permission) {
		permissions.add(permission);
	}

	@Override
	public boolean hasPermission(Permission permission) {
		for (Permission p : permissions) {
			// Null entries are skipped, and an empty list grants nothing.
			if (p != null && p.implies(permission)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return name + " " + permissions;
	}
}
