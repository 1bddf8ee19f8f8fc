/*
 * A single callback for each access change event.
 */
package itec.biz.dlb;

import java.util.EventListener;

/**
 * Told when a user's access changes.
 */
public interface AccessChangeListener extends EventListener {

	void accessChanged(AccessChangeEvent event);
}
