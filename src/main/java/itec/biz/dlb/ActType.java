/*
 * getIndex is the ordinal, so reordering the constants changes the indexes.
 */
package itec.biz.dlb;

/**
 * Acts a user may be permitted. System implies every act.
 */
public enum ActType {
	System, ChangeRoles;

	/** @return a number unique to the act. */
	public int getIndex() {
		return ordinal();
	}
}
