/*
 * A JPA entity mapped to ACCESS_LEVEL that implements the vei permission interface. Its id is
 * generated on persist; name and level have no setters here, so they are filled through the
 * fields.
 */
package itec.v;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A stored access level, as engine data gives it to parameters.
 */
@Entity
@Table(name = "ACCESS_LEVEL")
public class AccessLevel implements com.torriza.vei.permission.AccessLevel {

	@Id
	@GeneratedValue
	private long id;

	private String name;

	private int level;

	/**
	 * A public no-argument constructor, which JPA requires.
	 */
	public AccessLevel() {
	}

	@Override
	public int getLevel() {
		return level;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		// For example, "Admin (3)".
		return name + " (" + level + ")";
	}
}
