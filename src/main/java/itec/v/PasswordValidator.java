/*
 * Stores a password as plain text and keeps StringValidator's length check and message layout, but
 * shows the value only as stars. displayToRaw is inherited, so typed text passes through
 * unchanged.
 */
package itec.v;

import javax.persistence.Entity;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A password a module keeps: written like text, but never shown.
 */
@Entity
public class PasswordValidator extends StringValidator {

	private static final long serialVersionUID = 1L;

	public PasswordValidator() {
	}

	/** @return one '*' for each character. */
	@Override
	public String rawToDisplay(String raw) {
		return raw == null ? null : raw.replaceAll(".", "*");
	}

	@XmlTransient
	@Override
	public String getDescription() {
		return "Password";
	}

	@Override
	public PasswordValidator clone() {
		return (PasswordValidator) super.clone();
	}
}
