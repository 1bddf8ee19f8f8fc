/*
 * Checks a remote launcher descriptor against the local "launcher.qnlp" and, when they differ,
 * downloads and unpacks the new executable and JRE zips, rewrites a VBScript launcher and saves
 * the remote descriptor as the new local one. run() drives the flow: updateAvailable() fetches and
 * stores remoteQNLP, then downloadUpdates() reads it and calls writeZipToDisk(), which calls
 * downloadFile() and then unpacks the zip. The local descriptor and the progress notifier are
 * static, so all instances share them. Progress and failures go to the ProgressNotifier and the
 * log rather than to callers.
 */
package com.torriza.vei.quebec.updater;

import com.torriza.vei.quebec.checker.GenerateChecksum;
import com.torriza.vei.quebec.quebecsettings.QNLP;
import com.torriza.vei.quebec.swing.ProgressNotifier;
import com.torriza.vei.quebec.windowsHelpers.WindowsVersion;

import java.awt.Color;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.bind.JAXB;

import org.apache.log4j.Logger;

public class Updater implements Runnable {

	/**
	 * Public and static, so every instance and static helper logs through this one logger.
	 */
	public static Logger logger = Logger.getLogger(Updater.class);

	/**
	 * Set once in the constructor and always ends with a backslash, so the title or the JRE
	 * version can be appended directly.
	 */
	private String mainInstallPath = null;
	/**
	 * Chunk size for network reads, hashing and unzip writes.
	 */
	private static final int BUFFER = 2048;

	/**
	 * Static and overwritten by each constructor call, so the last Updater built decides where
	 * every instance reports progress.
	 */
	private static ProgressNotifier progress;
	/**
	 * Loaded lazily by getLocalQNLP() and cached for the life of the class; it stays null while
	 * the file is missing.
	 */
	private static QNLP localQNLP;
	/**
	 * Filled only by updateAvailable(), so downloadUpdates() and updateLaunchVbs() rely on that
	 * call having run first.
	 */
	private QNLP remoteQNLP;
	/**
	 * Resolved against the working directory, both when it is read and when it is rewritten after
	 * an update.
	 */
	public static final String qnlpFileName = "launcher.qnlp";

	/**
	 * When null, run() leaves the bar's colour unchanged after a successful update.
	 */
	private Color successColor = null;

	/**
	 * Set by writeZipToDisk() on host-resolution or socket failures; downloadUpdates() then skips
	 * the failure message and does not open the website.
	 */
	private boolean becameDisconnected = false;

	public Updater(ProgressNotifier progress, Color successColor) {
		this(progress);
		this.successColor = successColor;
	}

	public Updater(ProgressNotifier progress) {
		logger.info(System.getProperty("java.home"));
		logger.info("HTTP Proxy: " + System.getProperty("http.proxyHost")
				+ ":" + System.getProperty("http.proxyPort"));
		logger.info("HTTPS Proxy: " + System.getProperty("https.proxyHost")
				+ ":" + System.getProperty("https.proxyPort"));

		// Loading the local descriptor here lets run() test localQNLP without calling
		// getLocalQNLP() again.
		getLocalQNLP();
		Updater.progress = progress;
		int windowsVersion = WindowsVersion.getWindowsVersion();
		logger.info("Windows version: " + windowsVersion);
		// The install root depends only on the OS version; each branch appends a different
		// subfolder under the all-users profile.
		if (windowsVersion < 6) {// XP or older
			mainInstallPath = System.getenv("ALLUSERSPROFILE")
					+ "\\Application Data\\Torriza\\";
		} else {// newer
			mainInstallPath = System.getenv("ALLUSERSPROFILE")
					+ "\\Navistar\\";
		}
	}

	public boolean updateAvailable() {
		InputStream is;
		HttpURLConnection connection;
		boolean updateAvailable = false;

		try {
			// With no next-descriptor address or no title, no request is made and the result stays
			// false.
			if ((localQNLP.getInformation().getNextQNLP() != null)
					&& (localQNLP.getInformation().getTitle() != null)) {
				connection = getConnectionWithTimeout(new URL(localQNLP
						.getInformation().getNextQNLP()), 5);
				is = connection.getInputStream();
				// The parsed descriptor is kept in remoteQNLP for downloadUpdates() and
				// updateLaunchVbs().
				remoteQNLP = JAXB.unmarshal(is, QNLP.class);
				is.close();
				connection.disconnect();
				logger.info("Obtained QNLP from "
						+ localQNLP.getInformation().getNextQNLP());
				// Whether an update exists rests entirely on QNLP.equals, so any difference in the
				// descriptor counts as an update, not only a version change.
				updateAvailable = !localQNLP.equals(remoteQNLP);
				if (updateAvailable == false) {
					logger.info("Up-to-date");
					progress.updateProgress(localQNLP.getInformation()
							.getTitle() + " is up-to-date", 100);
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			progress.getProgressBar().setVisible(false);
		}
		return updateAvailable;
	}

	public boolean downloadUpdates() {
		boolean success = false;
		if (localQNLP != null) {
			try {
				File baseDownloadLocation;
				// Starts as true so that, when neither the executable nor the JRE needs work, the
				// descriptor is still rewritten.
				success = true;
				if ((localQNLP.getInformation().getExecutableVersion() != null)
						&& (remoteQNLP.getInformation().getExecutableVersion() != null)) {
					logger.info("Checking for executable update");
					// Versions are compared as integers, so "07" equals "7"; a non-numeric value
					// throws NumberFormatException and takes the catch path.
					if ((Integer.parseInt(localQNLP.getInformation()
							.getExecutableVersion()) != (Integer
							.parseInt(remoteQNLP.getInformation()
									.getExecutableVersion())))) {
						// The new executable goes to a "temp" folder under the title folder; the
						// generated launcher.vbs later moves it into place.
						baseDownloadLocation = new File(mainInstallPath
								+ remoteQNLP.getInformation().getTitle()
								+ File.separatorChar);
						File tempLocation = new File(baseDownloadLocation,
								"temp" + File.separatorChar);
						success = (remoteQNLP.getInformation()
								.getExecutableAddress() != null)
								&& writeZipToDisk(remoteQNLP
									.getInformation().getExecutableAddress(),
									remoteQNLP.getInformation()
											.getExecutableHash(), tempLocation);
					}
				}

				// JRE work runs only if the executable step did not fail.
				if (success
						&& (localQNLP.getInformation().getJreVersion() != null)
						&& (remoteQNLP.getInformation().getJreVersion() != null)) {
					logger.info("Checking for JRE update");
					if (!localQNLP.getInformation().getJreVersion()
							.equals(remoteQNLP.getInformation().getJreVersion())) {
						// The JRE is downloaded only when no folder named after the remote JRE
						// version exists yet under the install root, so an earlier install of that
						// version is reused.
						if (new File(mainInstallPath
								+ remoteQNLP.getInformation().getJreVersion())
								.isDirectory() == false) {
							baseDownloadLocation = new File(mainInstallPath);
							if (remoteQNLP.getInformation().getJreAddress() != null)
								success = writeZipToDisk(remoteQNLP
										.getInformation().getJreAddress(),
										remoteQNLP.getInformation().getJreHash(),
										baseDownloadLocation);
						}
					}
				}

			} catch (Exception e) {
				success = false;
				logger.error(e.getMessage(), e);
				progress.updateProgress("Unable to obtain update", 100);
			}
		}
		// The local descriptor is overwritten only after every download succeeded, so a failed
		// update is detected again on the next run.
		if (success) {
			// Writes launcher.vbs before the descriptor is saved; its own failures are only logged
			// and do not change success.
			updateLaunchVbs();
			try {
				FileWriter localQNLPFile = new FileWriter(new File(qnlpFileName));
				JAXB.marshal(remoteQNLP, localQNLPFile);
				localQNLPFile.close();
				logger.info("QNLP file updated");
			} catch (Exception e) {
				logger.error("QNLP Marshalling: ", e);
				progress.updateProgress("Update failed", 100);
				success = false;
			}
		} else {
			if (!becameDisconnected) {
				progress.updateProgress("Update detected, unable to download",
						100);
				launchWebsite(localQNLP.getInformation().getFailAddress());
			}
		}

		return success;
	}

	/**
	 * Reads the file at most once while it exists; if it is absent the method returns null and
	 * tries again on the next call.
	 */
	public static QNLP getLocalQNLP() {
		if (localQNLP == null) {
			File localFile = new File(qnlpFileName);
			if (localFile.exists()) {
				localQNLP = JAXB.unmarshal(localFile, QNLP.class);
				logger.info(localQNLP.getInformation().getNextQNLP());
			}
			logger.info(localFile.getAbsolutePath()
					+ ((localQNLP == null) ? " not found" : " found"));
		}

		return localQNLP;
	}

	public void updateLaunchVbs() {
		try {
			FileWriter launchFile = new FileWriter("launcher.vbs");
			// All paths are relative, so the script depends on being run from the folder that
			// holds the jar.
			String executable = remoteQNLP.getInformation().getTitle() + ".exe";
			// This is to resolve the .jar name: take only the name of the
			// running jar and build a relative path from it.
			String fileName = URLDecoder.decode(new File(Updater.class
					.getProtectionDomain().getCodeSource().getLocation()
					.getPath()).getName(), "UTF-8");
			String windowsJarPath = ".\\" + fileName;
			String windowsEXEPath = ".\\" + executable;
			String windowsTempEXEPath = ".\\temp\\" + executable;
			String windowsPreviousJarPath = ".\\previous\\" + fileName;

			StringBuilder fileContents = new StringBuilder();
			fileContents.append("On Error Resume Next\r\n");
			fileContents
					.append("Set filesys = CreateObject(\"Scripting.FileSystemObject\")\r\n");
			// The swap runs only when a downloaded executable waits in temp: the old previous
			// folder is replaced, the running jar moves into it, the new executable moves up and
			// temp is removed.
			fileContents.append("If filesys.FileExists(\"")
					.append(windowsTempEXEPath).append("\") Then\r\n");
			fileContents.append("If filesys.FolderExists(\".\\previous\") Then\r\n");
			fileContents.append("fileSys.DeleteFolder \".\\previous\"\r\n");
			fileContents.append("End If\r\n");
			fileContents.append("fileSys.CreateFolder(\".\\previous\")\r\n");
			fileContents.append("fileSys.MoveFile \"" + windowsJarPath + "\",\"" + windowsPreviousJarPath + "\"\r\n");
			fileContents.append("fileSys.MoveFile \"" + windowsTempEXEPath + "\",\"" + windowsEXEPath + "\"\r\n");
			fileContents.append("filesys.DeleteFolder \".\\temp\"\r\n");
			fileContents.append("End If\r\n");
			fileContents.append("If Err.Number = 0 Then\r\n");
			// A path with spaces gets doubled quotes, which VBScript reads as literal quotes, so
			// Shell.Run gets the path quoted as one argument.
			fileContents
					.append("CreateObject(\"Wscript.Shell\").Run \"")
					.append(windowsJarPath.contains(" ") ? "\"" + "\""
							+ windowsJarPath + "\"" + "\"" : windowsJarPath)
					.append("\", 1, False\r\n");
			fileContents.append("Else\r\n");
			fileContents
					.append("result = Msgbox("
							+ "\"There was an error launching the application.  Would you like to go to the website?\""
							+ ",vbYesNo+vbQuestion, \""
							+ remoteQNLP.getInformation().getTitle() + "\")\r\n");
			// 6 is the Yes answer of the Yes/No message box.
			fileContents.append("if result = 6 then\r\n");
			// A quote in the address would end the VBScript string, so it is percent-encoded as
			// %22.
			fileContents.append("CreateObject(\"Wscript.Shell\").Run \"" + remoteQNLP.getInformation().getFailAddress().replace("\"", "%22")
					+ "\", 1, False\r\n");
			fileContents.append("End If\r\n");
			fileContents.append("Err.Clear\r\n");
			fileContents.append("End If\r\n");

			launchFile.write(fileContents.toString());
			launchFile.flush();
			launchFile.close();
			logger.info("Updated batch file");
		} catch (Exception e) {
			logger.warn("Failed to update launch.bat", e);
		}
	}

	/**
	 * Downloads a file
	 * 
	 * @param url
	 * @param hash
	 *            SHA-1 hash of contents
	 * @return true if success
	 * @throws Exception
	 */
	public boolean downloadFile(String url, String hash) throws Exception {
		byte data[] = new byte[BUFFER];
		// Partial data is kept under "<hash>.qdf", so a later call with the same hash resumes from
		// the bytes already on disk.
		File destination = new File(hash + ".qdf");
		HttpURLConnection conn;

		if (destination.exists() == false) {
			destination.createNewFile();
		}

		conn = getConnectionWithTimeout(new URL(url), 5);
		// Asks only for the bytes after those already stored; an empty file asks for "bytes=0-".
		conn.setRequestProperty("Range", "bytes=" + destination.length() + "-");

		// Server did not return partial content, so start over
		if (conn.getResponseCode() != 206) {
			logger.info("Resume not supported " + url);
			destination.delete();
			destination.createNewFile();
		}

		// Only after a 206 reply is the existing length part of the total. Example: 1000 bytes on
		// disk and a reply of 3000 bytes give 4000; after 2000 more bytes, 3000/4000 shows 75%.
		int totalBytes = (int) (conn.getContentLength() + destination.length());
		int totalReadBytes = (int) destination.length();

		// Opened in append mode so resumed bytes follow the stored ones; after a restart the file
		// is empty.
		FileOutputStream fos = new FileOutputStream(destination, true);
		InputStream is = conn.getInputStream();
		int count;

		while ((count = is.read(data)) > 0) {
			fos.write(data, 0, count);
			if (progress != null) {
				totalReadBytes += count;
				progress.updateProgress("Downloading: ("
						+ (int) (((double) totalReadBytes / (double) totalBytes) * 100)
						+ "%)",
						(int) (((double) totalReadBytes / (double) totalBytes) * 100));
			}
		}

		is.close();
		fos.close();
		conn.disconnect();

		progress.updateProgress("Verifying download", 100);

		// Compute the hash.
		FileInputStream in = new FileInputStream(destination);
		// The digest is computed while the whole file is read through the stream; the read loop
		// only drains it.
		DigestInputStream din = new DigestInputStream(in, MessageDigest
				.getInstance("SHA-1"));
		while (din.read(data) != -1)
			;
		din.close();
		in.close();

		// Verify that the computed hash matches the expected hash.
		String computedHash = GenerateChecksum.getHex(din.getMessageDigest()
				.digest());
		// The match is an exact string comparison with the hex form from GenerateChecksum.getHex.
		boolean zipSuccessful = hash.equals(computedHash);
		if (zipSuccessful) {
			// A verified file is renamed to the last URL segment, the name writeZipToDisk() opens
			// next.
			destination.renameTo(new File(url
					.substring(url.lastIndexOf("/") + 1)));
			return true;
		}
		logger.info("Current failed zip hash: " + computedHash);
		// A file that fails the hash is deleted, with up to three tries 500 ms apart, so the next
		// attempt does not resume from bad data.
		for (int i = 0; i < 3 && destination.exists(); i++) {
			Thread.sleep(500);
			logger.info("Attempting to delete zip: " + url);
			destination.delete();
		}
		if (destination.exists()) {
			logger.info("Failed to delete zip: " + url);
		}

		return false;

	}

	/**
	 * Attempts to download a zip file and deploy it to disk
	 * 
	 * @param addressOfJar
	 * @param hash
	 * @param baseDestination
	 * @return true if success
	 */
	public boolean writeZipToDisk(String addressOfJar, String hash,
			File baseDestination) {
		boolean zipSuccessful = false;

		if (baseDestination.isDirectory() == false)
			baseDestination.mkdir();

		try {
			ZipInputStream in = null;
			ZipEntry entry;

			int tryCounter = 0;
			File localFile = null;
			byte[] buffer = new byte[BUFFER];
			// Up to three downloads are tried (counter 0, 1, 2), and a retry follows only a hash
			// mismatch; any exception ends the method at once.
			while (zipSuccessful == false && tryCounter <= 2) {
				logger.info("Retrieving " + addressOfJar + " : " + tryCounter);
				tryCounter++;

				try {
					zipSuccessful = downloadFile(addressOfJar, hash);

				} catch (UnknownHostException uhe) {
					logger.info("Attempted to download.  Unable to resolve host name.");
					becameDisconnected = true;
					return false;
				} catch (SocketException se) {
					logger.info("Attempted to download.  Disconnected during download.");
					becameDisconnected = true;
					return false;
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
					return false;
				}
			}
			if (zipSuccessful) {

				// unzip the downloaded file
				localFile = new File(addressOfJar.substring(addressOfJar
						.lastIndexOf("/") + 1));
				logger.info("Decompressing " + localFile.getAbsolutePath());
				FileInputStream fis = new FileInputStream(localFile);

				progress.updateProgress("Decompressing file", 100);

				in = new ZipInputStream(fis);

				// read the zip
				while (((entry = in.getNextEntry()) != null)) {
					// create a folder
					if (entry.isDirectory()) {
						File newFolder = resolveEntry(baseDestination,
								entry.getName());
						newFolder.mkdir();
					} else {
						// create the file
						FileOutputStream fos = new FileOutputStream(
								resolveEntry(baseDestination, entry.getName()));
						BufferedOutputStream dest = new BufferedOutputStream(
								fos, BUFFER);
						int count;
						// write the entry contents
						while ((count = in.read(buffer, 0, BUFFER)) != -1) {
							dest.write(buffer, 0, count);
						}

						dest.flush();
						dest.close();
					}

				}
				in.close();
			}
			if (localFile != null) {
				// The zip is removed only when the JVM exits, not now.
				localFile.deleteOnExit();
			}

		} catch (Exception e) {
			System.out.println(e);
			logger.error(e.getMessage(), e);
			return false;
		}

		return zipSuccessful;
	}

	/**
	 * Compares canonical paths so that ".." and links are resolved. Example: base C:\a and entry
	 * "..\b" give C:\b, which neither equals C:\a nor starts with "C:\a\", so an IOException is
	 * thrown.
	 */
	private static File resolveEntry(File baseDirectory, String entryName)
			throws IOException {
		File target = new File(baseDirectory, entryName);
		String basePath = baseDirectory.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The added separator stops a sibling such as C:\ab from passing as inside C:\a.
		String basePrefix = basePath.endsWith(File.separator) ? basePath
				: basePath + File.separator;
		if (!targetPath.equals(basePath) && !targetPath.startsWith(basePrefix)) {
			throw new IOException("Zip entry outside of destination: "
					+ entryName);
		}
		return target;
	}

	public void launchWebsite(String failAddress) {
		if (failAddress.contains("://") == false)
			failAddress = "http://" + failAddress;
		try {
			// The address is quoted, after an empty window title, so that the shell takes
			// characters such as & as part of it; a quote, which no address holds, is
			// percent-encoded.
			Runtime.getRuntime().exec(new String[] { "cmd.exe", "/C", "start", "\"\"",
					"\"" + failAddress.replace("\"", "%22") + "\"" }).waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the stored failure address is not a valid URL.
	 */
	public static URL getSiteURL() {
		try {
			return new URL(getLocalQNLP().getInformation().getFailAddress());
		} catch (MalformedURLException e) {
			logger.error(e.getMessage());
		}
		return null;
	}

	/**
	 * Same as getSiteURL, for the ACL location.
	 */
	public static URL getAclURL() {
		try {
			return new URL(getLocalQNLP().getInformation().getACLLocation());
		} catch (MalformedURLException e) {
			logger.error(e.getMessage());
		}
		return null;
	}

	@Override
	public void run() {
		if (localQNLP != null) {
			progress.updateProgress("Checking for updates", 0);
			logger.info("Checking for updates");

			if (localQNLP.getInformation().getJNLPLocation() != null) {
				RemoveWebstart removeWebstart;
				removeWebstart = new RemoveWebstart(getLocalQNLP()
						.getInformation().getJNLPLocation());
				// The web-start removal runs on its own thread, alongside the update check.
				new Thread(removeWebstart, "QuebecRemoveWebstart").start();
			}
			if (updateAvailable()) {
				if (downloadUpdates()) {
					if (successColor != null) {
						progress.getProgressBar().setForeground(successColor);
					}
					progress.updateProgress("Please restart "
							+ localQNLP.getInformation().getTitle(), 100);
				} else {
					progress.getProgressBar().setVisible(false);
				}
			}

		} else {
			progress.getProgressBar().setVisible(false);
		}

	}

	/**
	 * The same value is used for both limits, so 5 seconds means up to 5000 ms to connect and up
	 * to 5000 ms between reads.
	 */
	private HttpURLConnection getConnectionWithTimeout(URL url, int seconds)
			throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(seconds));
		connection.setReadTimeout((int) TimeUnit.SECONDS.toMillis(seconds));

		return connection;
	}
}
