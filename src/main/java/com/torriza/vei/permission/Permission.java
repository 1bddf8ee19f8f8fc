package com.torriza.vei.permission;

import java.io.Serializable;

/**
 * Something a role allows its holder to do.
 */
public interface Permission extends Serializable {

	/** @return true when holding this permission also grants the other one. */
	boolean implies(Permission permission);
}
