/*
 * Grants an act on one family, or on all families when family is null. implies answers true only
 * for another ActPermission.
 */
package itec.biz.dlb;

import com.torriza.vei.permission.Access.Family;
import com.torriza.vei.permission.Permission;

/**
 * Permission to carry out an act, on one family or (with no family) on all of them.
 */
public class ActPermission implements Permission {

	private static final long serialVersionUID = 1L;

	/**
	 * Null after the no-argument constructor until setAct is called.
	 */
	private ActType act;
	private Family family;

	public ActPermission() {
	}

	public ActPermission(ActType act) {
		this.act = act;
	}

	public void setAct(ActType act) {
		this.act = act;
	}

	public void setFamily(Family family) {
		this.family = family;
	}

	/**
	 * The System act implies every act. Otherwise the act must match, and the family too unless
	 * this permission has none.
	 */
	public boolean implies(ActType act, Family family) {
		// ChangeRoles with no family implies ChangeRoles on ENGINE. ChangeRoles on ENGINE does not
		// imply ChangeRoles with no family. System implies both.
		return this.act == ActType.System
				|| (this.act == act && (this.family == null || this.family == family));
	}

	@Override
	public boolean implies(Permission permission) {
		return permission instanceof ActPermission
				&& implies(((ActPermission) permission).act, ((ActPermission) permission).family);
	}

	@Override
	public String toString() {
		return "act " + act + (family == null ? "" : " on " + family);
	}
}
