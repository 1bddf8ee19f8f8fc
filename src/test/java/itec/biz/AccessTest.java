/*
 * Checks that a role's ENGINE data permission sets which globals a user may read and write. global
 * builds an SGlobalImpl with given read and write levels and stubs for its other members. holding
 * wraps a role in a permission set, as sign-in would. A level exactly at SOFTWARE grants read and
 * write of SOFTWARE globals; one below grants neither; and a null access is refused.
 */
package itec.biz;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torriza.vei.permission.Access;
import com.torriza.vei.permission.AccessLevel;
import com.torriza.vei.permission.AccessLevels;
import com.torriza.vei.vehicle.uom.IValueInfo;

import itec.biz.dlb.DataPermission;
import itec.permissions.PermissionSet;
import itec.v.elec.engine.nav.SGlobalImpl;

import org.junit.Test;

/**
 * A role's ENGINE data level grants reading and writing globals up to that level and no higher.
 */
public class AccessTest {

	private static SGlobalImpl global(AccessLevel read, AccessLevel write) {
		return new SGlobalImpl(read, write) {
			// Only the access levels passed to the constructor matter to these checks; the other
			// members return fixed values.
			public int getId() { return 1; }
			public String getName() { return "g"; }
			public String getAbbreviation() { return null; }
			public String getDescription() { return null; }
			public IValueInfo getValueInfo() { return null; }
		};
	}

	/** The user's access: a permission set holding the role, as a sign-in gives it. */
	private static Access holding(final Role role) {
		return new PermissionSet() {
			{
				// The role is added in an instance initializer of an anonymous PermissionSet.
				addRole(role);
			}
		};
	}

	@Test
	public void roleLevelGrantsUpToItsLevel() {
		Role dealer = new Role("Dealer");
		dealer.addPermission(new DataPermission(Access.Family.ENGINE, AccessLevels.SOFTWARE.getLevel()));
		Access access = holding(dealer);

		SGlobalImpl software = global(AccessLevels.SOFTWARE, AccessLevels.SOFTWARE);
		assertTrue(software.hasReadAccess(access));
		assertTrue(software.hasWriteAccess(access));
		SGlobalImpl locked = global(AccessLevels.LIMITED, AccessLevels.UNAVAILABLE);
		// LIMITED reading is allowed at SOFTWARE level, but writing an UNAVAILABLE global is not.
		assertTrue(locked.hasReadAccess(access));
		assertFalse(locked.hasWriteAccess(access));

		Role lower = new Role("Lower");
		// One level below SOFTWARE is enough to lose read access.
		lower.addPermission(new DataPermission(Access.Family.ENGINE, AccessLevels.SOFTWARE.getLevel() - 1));
		assertFalse(software.hasReadAccess(holding(lower)));
		assertFalse(software.hasReadAccess(null));

		Role all = new Role("All");
		// A DataPermission built with only a level of 100 allows writing even a global whose write
		// level is UNAVAILABLE.
		all.addPermission(new DataPermission(100));
		assertTrue(locked.hasWriteAccess(holding(all)));
	}
}
