package itec.permissions;

import itec.biz.dlb.AbstractAccess;

/**
 * The permissions of the user signed in to this program.
 */
public class PermissionSet extends AbstractAccess {
}
