/*
 * Holds the eleven text entries of a description, bound through JAXB field access to child
 * elements named after the fields. An entry whose element is absent is null. equals and hashCode
 * both work through entries(), so two objects match only when every entry matches, nulls included.
 */
package com.torriza.vei.quebec.quebecsettings;

import java.util.Arrays;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The entries of a {@link QNLP}: where the next description is read, the
 * program's title, the executable and JRE versions with the addresses and
 * SHA-1 hashes of their archives, and the site's addresses.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Information {

	private String nextQNLP;
	private String title;
	private String executableVersion;
	private String executableAddress;
	private String executableHash;
	private String jreVersion;
	private String jreAddress;
	private String jreHash;
	private String failAddress;
	private String aclLocation;
	private String jnlpLocation;

	public String getNextQNLP() {
		return nextQNLP;
	}

	public String getTitle() {
		return title;
	}

	public String getExecutableVersion() {
		return executableVersion;
	}

	public String getExecutableAddress() {
		return executableAddress;
	}

	public String getExecutableHash() {
		return executableHash;
	}

	public String getJreVersion() {
		return jreVersion;
	}

	public String getJreAddress() {
		return jreAddress;
	}

	public String getJreHash() {
		return jreHash;
	}

	public String getFailAddress() {
		return failAddress;
	}

	public String getACLLocation() {
		return aclLocation;
	}

	public String getJNLPLocation() {
		return jnlpLocation;
	}

	/**
	 * Lists every field in one fixed order for equals and hashCode. A field added to the class but
	 * left out of this array is ignored when descriptions are compared.
	 */
	private String[] entries() {
		return new String[] { nextQNLP, title, executableVersion,
				executableAddress, executableHash, jreVersion, jreAddress,
				jreHash, failAddress, aclLocation, jnlpLocation };
	}

	@Override
	public boolean equals(Object o) {
		// Arrays.equals compares the arrays position by position with equals, and counts two nulls
		// as a match.
		return (o instanceof Information)
				&& Arrays.equals(entries(), ((Information) o).entries());
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(entries());
	}
}
