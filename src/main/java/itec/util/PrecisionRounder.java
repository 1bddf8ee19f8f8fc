/*
 * BigDecimal.valueOf works from the double's shortest decimal text, so 2.345 rounds to 2.35 rather
 * than by its binary value; a negative digit count rounds left of the point, so 1234 with -2 gives
 * "1200".
 */
package itec.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Rounds numbers for display.
 */
public class PrecisionRounder {
	private PrecisionRounder() {
	}

	/**
	 * The value rounded half up to fractionalDigits digits and written with exactly that many: 2.345
	 * with 2 gives "2.35", 2 with 1 gives "2.0".
	 */
	public static String roundValueAsFormattedStringWithFixedPrecision(double value, int fractionalDigits) {
		return BigDecimal.valueOf(value).setScale(fractionalDigits, RoundingMode.HALF_UP).toPlainString();
	}
}
