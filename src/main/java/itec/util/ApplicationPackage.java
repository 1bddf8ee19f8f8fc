/*
 * Holds the fixed description of one licence package, built once and never changed because every
 * field is final. UNLICENSED is the package used when none is installed. Other code reads the
 * public fields directly: licenseLevel decides data access, and allowsDiagnostics decides whether
 * diagnostics may start without a sign-in.
 */
package itec.util;

import com.torriza.vei.permission.AccessLevel;
import com.torriza.vei.permission.AccessLevels;

/**
 * The licence package the program runs under: the data level it grants, whether diagnostics may
 * run without a sign-in, and the text, icon and page that name it. The short field names are the
 * ones the program reads.
 */
public class ApplicationPackage {
	/** The package of a program with no licence installed: the lowest level, sign-in required. */
	public static final ApplicationPackage UNLICENSED = new ApplicationPackage("Unlicensed", "blue", "unlicensed.htm",
			"unlicensed", AccessLevels.LIMITED, false, "Your password has expired.");

	/** Version text shown on the licence dialog's first page. */
	public final String w;
	/** Name of the icon shown beside it. */
	public final String x;
	/** Name of the HTML page that describes the package. */
	public final String y;
	/** The upgrade-rules set the package receives. */
	public final String U;
	/** The data level the package grants. */
	public final AccessLevel licenseLevel;
	/** Whether diagnostics may run without signing in. */
	public final boolean allowsDiagnostics;
	/** Shown when the site reports that the user's password expired. */
	public final String expiredPasswordMessage;

	/**
	 * Stores every argument as given with no checks, so a null text or level stays null until
	 * something reads it.
	 */
	public ApplicationPackage(String w, String x, String y, String U, AccessLevel licenseLevel,
			boolean allowsDiagnostics, String expiredPasswordMessage) {
		this.w = w;
		this.x = x;
		this.y = y;
		this.U = U;
		this.licenseLevel = licenseLevel;
		this.allowsDiagnostics = allowsDiagnostics;
		this.expiredPasswordMessage = expiredPasswordMessage;
	}
}
