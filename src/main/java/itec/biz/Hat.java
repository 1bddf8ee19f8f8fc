package itec.biz;

import com.torriza.vei.permission.Permission;

/**
 * Something a user wears that carries permissions, such as a role.
 */
public interface Hat {

	/** @return true when one of the hat's permissions implies the given one. */
	boolean hasPermission(Permission permission);
}
