/*
 * Binds the root qnlp element, whose information child JAXB maps onto the one field. equals and
 * hashCode delegate to Information, so two descriptions that both lack the element are equal and
 * both hash to 0.
 */
package com.torriza.vei.quebec.quebecsettings;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The launcher's description of the installed program (launcher.qnlp), and the
 * same description as the site serves it. Two descriptions are equal when
 * every entry of their {@link Information} is.
 */
@XmlRootElement(name = "qnlp")
@XmlAccessorType(XmlAccessType.FIELD)
public class QNLP {

	private Information information;

	public Information getInformation() {
		return information;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof QNLP)
				&& Objects.equals(information, ((QNLP) o).information);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(information);
	}
}
