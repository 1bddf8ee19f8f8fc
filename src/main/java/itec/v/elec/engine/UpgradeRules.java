package itec.v.elec.engine;

import itec.util.ErrorListener;
import itec.util.ProgressListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

/**
 * The calibration cache and the upgrade rules that say which calibration replaces which. Both
 * live in the folder "calibrations" of the store (the "store" system property, else
 * user.home/Application Data/Blue): each calibration gzipped and encrypted in NAME.zenc, the
 * rules in upgrade.properties:
 *
 * <pre>
 * upgrade.CURRENT=NEW                  the calibration that replaces CURRENT
 * upgrade.CURRENT.PREFIX=NEW           the same for engines whose serial number starts with PREFIX
 * skip.CALIBRATION=ID,ID               parameters not restored after a flash from CALIBRATION
 * calibrations=NAME NAME               further calibrations to keep in the cache
 * </pre>
 *
 * refreshFiles fetches the rules and the calibrations they name from the site, under
 * upgrade/SET/.
 */
public class UpgradeRules {

	private static final String RULES = "upgrade.properties";
	private static final String KEY_SEED = "itec.v.elec.engine.UpgradeRules calibration cache";

	private UpgradeRules() {
	}

	private static File getDirectory() {
		String store = System.getProperty("store", new File(System.getProperty("user.home"), "Application Data/Blue").getPath());
		return new File(store, "calibrations");
	}

	/**
	 * The cache file of the calibration, which may not exist yet.
	 */
	public static File getCalibrationFile(String name) {
		if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
			throw new IllegalArgumentException("Not a calibration name: " + name);
		}
		return new File(getDirectory(), name + ".zenc");
	}

	/**
	 * The AES cipher of the cache files, for Cipher.ENCRYPT_MODE or DECRYPT_MODE.
	 */
	public static Cipher getCipher(int mode) {
		try {
			byte[] key = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"));
			return cipher;
		}
		catch (GeneralSecurityException e) {
			throw new IllegalStateException("AES is not available", e);
		}
	}

	/**
	 * The calibration's content, read from the cache.
	 *
	 * @throws UncheckedIOException when the cache does not hold it (caused by a
	 *         FileNotFoundException) or it cannot be read; the flash features call it without
	 *         handling a checked exception
	 */
	public static InputStream getStreamForCal(String name) {
		File file = getCalibrationFile(name);
		try {
			if (!file.isFile()) {
				throw new FileNotFoundException("No calibration " + name + " in " + file.getParent());
			}
			InputStream in = new FileInputStream(file);
			try {
				return new GZIPInputStream(new CipherInputStream(in, getCipher(Cipher.DECRYPT_MODE)));
			}
			catch (IOException e) {
				in.close();
				throw e;
			}
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static Properties getRules() {
		Properties rules = new Properties();
		File file = new File(getDirectory(), RULES);
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				rules.load(in);
			}
			catch (IOException e) {
				throw new IllegalStateException("Unable to read " + file, e);
			}
		}
		return rules;
	}

	public static String findNewCal(String calibration) {
		return findNewCal(null, calibration);
	}

	/**
	 * The calibration that replaces the current one on the engine with that serial number (null
	 * for any): the rule for the longest prefix of the serial number, else the rule for all
	 * engines. Null when no rule applies or the cache does not hold the new calibration.
	 */
	public static String findNewCal(String engineSerialNumber, String calibration) {
		if (calibration == null) {
			return null;
		}
		Properties rules = getRules();
		String key = "upgrade." + calibration;
		String newCal = rules.getProperty(key);
		int longest = -1;
		for (String name : rules.stringPropertyNames()) {
			String prefix = name.startsWith(key + ".") ? name.substring(key.length() + 1) : null;
			if ((prefix != null) && (engineSerialNumber != null) && engineSerialNumber.startsWith(prefix) && (prefix.length() > longest)) {
				longest = prefix.length();
				newCal = rules.getProperty(name);
			}
		}
		return (newCal != null) && getCalibrationFile(newCal.trim()).isFile() ? newCal.trim() : null;
	}

	/**
	 * The ids of the parameters not to restore after a flash from the calibration; empty when
	 * there are none.
	 */
	public static int[] findSkipParameters(String calibration) {
		String list = calibration == null ? null : getRules().getProperty("skip." + calibration);
		if ((list == null) || list.trim().isEmpty()) {
			return new int[0];
		}
		String[] ids = list.trim().split("\\s*,\\s*");
		int[] skip = new int[ids.length];
		for (int i = 0; i < ids.length; i++) {
			skip[i] = Integer.parseInt(ids[i]);
		}
		return skip;
	}

	/**
	 * Fetches the rules of the set from the site, then each calibration they name that the cache
	 * does not hold yet. A calibration that cannot be fetched is told to the error listener and
	 * the others are still fetched; when the rules cannot be fetched, the cache stays as it was.
	 */
	public static void refreshFiles(URL site, String set, ProgressListener pl, ErrorListener errorListener) {
		try {
			URL base = new URL(site, "upgrade/" + encode(set) + "/");
			byte[] rulesFile = download(new URL(base, RULES));
			Properties rules = new Properties();
			rules.load(new ByteArrayInputStream(rulesFile));
			Set<String> names = new TreeSet<String>();
			for (String key : rules.stringPropertyNames()) {
				if (key.startsWith("upgrade.")) {
					names.add(rules.getProperty(key).trim());
				}
			}
			for (String name : rules.getProperty("calibrations", "").trim().split("\\s+")) {
				if (!name.isEmpty()) {
					names.add(name);
				}
			}

			pl.setRange(0, names.size() + 1);
			int progress = 0;
			getDirectory().mkdirs();
			for (String name : names) {
				pl.setProgress("Updating calibration " + name, progress++);
				try {
					File file = getCalibrationFile(name);
					if (!file.isFile()) {
						store(download(new URL(base, encode(name))), file);
					}
				}
				catch (IOException | IllegalArgumentException e) {
					errorListener.warning(e);
				}
			}
			Files.write(new File(getDirectory(), RULES).toPath(), rulesFile);
			pl.setProgress("Calibrations are up to date", progress + 1);
		}
		catch (IOException e) {
			errorListener.fatalError(e);
		}
	}

	private static String encode(String name) {
		return URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
	}

	private static byte[] download(URL url) throws IOException {
		URLConnection connection = url.openConnection();
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(30000);
		if ((connection instanceof HttpURLConnection) && (((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_OK)) {
			throw new IOException("Unable to fetch " + url + ": " + ((HttpURLConnection) connection).getResponseCode());
		}
		try (InputStream in = connection.getInputStream()) {
			return in.readAllBytes();
		}
	}

	/**
	 * Writes the calibration into the cache through a temporary file, so a failed write leaves
	 * no half file behind.
	 */
	private static void store(byte[] calibration, File file) throws IOException {
		File part = new File(file.getPath() + ".part");
		try (OutputStream out = new GZIPOutputStream(new CipherOutputStream(new FileOutputStream(part), getCipher(Cipher.ENCRYPT_MODE)))) {
			out.write(calibration);
		}
		Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
