/*
 * Fixes a hex validator at length 8 and describes it as IQA; cloning comes from the base, which
 * clears the stored identity.
 */
package itec.v;

import javax.persistence.Entity;
import javax.xml.bind.annotation.XmlTransient;

/**
 * An injector quantity adjustment code: 8 bytes, shown as hex.
 */
@Entity
public class IQAValidator extends HexValidator {

	public IQAValidator() {
		setLength(8);
	}

	@XmlTransient
	@Override
	public String getDescription() {
		return "IQA";
	}

	@Override
	public IQAValidator clone() {
		return (IQAValidator) super.clone();
	}
}
