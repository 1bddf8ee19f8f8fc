/*
 * Reads a build identifier for a class from resources beside it and keeps one instance per class.
 * The constructor tries a build.properties resource and its build.number key first. If that
 * resource is missing, it reads the first line of a resource named change, and otherwise reports
 * unreleased. Read failures give error, and toString returns the text.
 */
package itec.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class BuildNumber {

	private String change;

	private BuildNumber(Class<?> clas) {
		InputStream is = clas.getResourceAsStream("build.properties");
		if (is != null) {
			Properties p = new Properties();
			try {
				p.load(is);
				change = p.getProperty("build.number", "unreleased");
			} catch (IOException ioe) {
				change = "error";
			}
		} else {
			// It would be nice if we could find a file more relative to the
			// class.
			if ((is = clas.getResourceAsStream("change")) != null) {
				BufferedReader rdr = new BufferedReader(new InputStreamReader(is));
				try {
					change = rdr.readLine();
					rdr.close();
				} catch (IOException ioe) {
					change = "error";
				}
			} else {
				change = "unreleased";
			}
		}
	}

	public String toString() {
		return change;
	}

	/**
	 * Filled on first request for a class and reused afterwards, so the resources are read once
	 * per class.
	 */
	private final static MapK<Class<?>, BuildNumber> buildNumbers = new HashMapK<Class<?>, BuildNumber>();

	public static BuildNumber currentBuildNumber(Class<?> clas) {
		BuildNumber buildNumber = buildNumbers.getK(clas);
		if (buildNumber == null) {
			buildNumber = new BuildNumber(clas);
			buildNumbers.put(clas, buildNumber);
		}
		return buildNumber;
	}

	public static void main(String args[]) throws Exception {
		System.out.println(currentBuildNumber(args.length == 0 ? BuildNumber.class : Class.forName(args[0])));
	}
}
