/*
 * Holds a level for one family, or for all families when family is null. It compares levels only
 * against other DataPermissions.
 */
package itec.biz.dlb;

import com.torriza.vei.permission.Access.Family;
import com.torriza.vei.permission.Permission;

/**
 * A data access level, for one family or (with no family) for all of them.
 */
public class DataPermission implements Permission {

	private static final long serialVersionUID = 1L;

	private Family family;
	private int level;

	public DataPermission() {
	}

	public DataPermission(int level) {
		this.level = level;
	}

	public DataPermission(Family family, int level) {
		this.family = family;
		this.level = level;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setFamily(Family family) {
		this.family = family;
	}

	/** @return the level this permission gives the family, or Integer.MIN_VALUE if none. */
	public int getLevel(Family family) {
		// Integer.MIN_VALUE is below every real level, so it never wins a comparison of levels.
		return this.family == null || this.family == family ? level : Integer.MIN_VALUE;
	}

	/** A data permission implies another that asks no more than its level for a family it covers. */
	@Override
	public boolean implies(Permission permission) {
		if (!(permission instanceof DataPermission)) {
			return false;
		}
		DataPermission p = (DataPermission) permission;
		// Level 50 on all families implies level 0 on ENGINE. Level 50 on ENGINE does not imply
		// level 50 with no family, because a set family must match exactly.
		return (family == null || family == p.family) && level >= p.level;
	}

	@Override
	public String toString() {
		return "level " + level + (family == null ? "" : " on " + family);
	}
}
