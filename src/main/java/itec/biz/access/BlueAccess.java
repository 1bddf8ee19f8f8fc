/*
 * Sets up the logged-out permission state for the application. setLoggedOutPermissions clears the
 * inherited permissions and then adds one shared default role that carries ENGINE data levels.
 */
package itec.biz.access;

import com.torriza.vei.permission.Access;

import itec.biz.Role;
import itec.biz.dlb.DataPermission;
import itec.blue.Blue;
import itec.permissions.PermissionSet;

public class BlueAccess extends PermissionSet {
	private static Role cachedDefaultRole;
	
	public void setLoggedOutPermissions() {
		this.clearPermissions();
		addRole(getDefaultRole());
	}
	
	/**
	 * The role is built on the first call and then kept in a static field, so every instance
	 * shares it. The development-mode check and the license level are read only once per process.
	 */
	private static Role getDefaultRole() { 
		if (cachedDefaultRole == null) {
			cachedDefaultRole = new Role();
			if (Blue.isDevMode()) {
				cachedDefaultRole.addPermission(new DataPermission(Access.Family.ENGINE, 100));
			}
			
			cachedDefaultRole.addPermission(new DataPermission(Access.Family.ENGINE, Blue.getInstance().getLicenseApplicationPackage().licenseLevel.getLevel()));
		}
		return cachedDefaultRole;
	}

	@Override
	public synchronized void addRole(Role newRole) {
		super.addRole(newRole);
	}
}
