/*
 * Carries the changed access alongside the event's source. The access field is transient, so it is
 * null after the event is deserialized.
 */
package itec.biz.dlb;

import java.util.EventObject;

/**
 * Tells that a user's access changed.
 */
public class AccessChangeEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final transient Access access;

	public AccessChangeEvent(Object source, Access access) {
		super(source);
		this.access = access;
	}

	/** @return the access as it is now. */
	public Access getAccess() {
		return access;
	}
}
