/*
 * Command-line checker that cross-references msg.msg(...) calls in Java sources against a messages
 * properties file. main turns options into a base directory, an optional language, an optional
 * output file and a set of directories to skip. run loads the chosen messages file, marks every
 * key unused, then walks the tree through checkDirectory and checkFile. Each call found is
 * classified as variable, concatenated, unsatisfied, inconsistent or used, and used keys leave the
 * unused set. run then prints unused keys, texts shared by several keys, load errors and a
 * summary, and throws when the default language had errors.
 */
package itec.util;

import gnu.getopt.Getopt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CheckMessages {

	private static boolean quiet;

	public static void main(String[] args) throws Exception {
		if (args.length == 0)
			usage();

		File dir = null;
		String lang = null;
		HashSet<String> ignoreDir = new HashSet<>();
		PrintStream outputFile = null;
		Getopt g = new Getopt(CheckMessages.class.getName(), args, "qo:d:l:i:");
		int c;
		while ((c = g.getopt()) != -1) {
			switch (c) {
			case 'd':
				dir = new File(g.getOptarg());
				break;
			case 'l':
				// An empty -l argument clears the language, so the itec.util.Messages.language
				// system property is used instead, and with that unset the default
				// messages.properties.
				lang = g.getOptarg().length() == 0 ? null : g.getOptarg();
				break;
			case 'o':
				outputFile = new PrintStream(new FileOutputStream(g.getOptarg()));
				break;
			case 'q':
				quiet = true;
				break;
			case 'i':
				// A name without a leading dot is read as a dotted package path, so com.foo
				// becomes com/foo on Unix; a name starting with a dot is kept unchanged so it
				// matches a directory name such as .hg.
				if (!g.getOptarg().startsWith(".")) {
					ignoreDir.add(g.getOptarg().replace('.', File.separatorChar));
				} else {
					ignoreDir.add(g.getOptarg());
				}
				break;
			default:
				usage();
				break;
			}
		}
		
		// The entry "." makes findMessagesFile skip every directory whose name starts with a dot,
		// apart from . and .. themselves; cvs is compared ignoring case, so CVS matches too.
		ignoreDir.add(".");
		ignoreDir.add("cvs");
		ignoreDir.add(".hg");

		// An argument left after the options is the base directory when -d was not given; any more
		// ends the program with status -2.
		int rest = g.getOptind();
		if (dir == null) {
			if (rest >= args.length) {
				System.err.println("Must pass base dir.");
				usage();
			}
			dir = new File(args[rest++]);
		}

		if (rest < args.length) {
			System.err.println("Too many parameters:" + Arrays.asList(args));
			System.exit(-2);
		}

		if (lang == null) {
			lang = System.getProperty("itec.util.Messages.language");
		}

		new CheckMessages().run(dir, lang, outputFile, ignoreDir);
	}

	private static void usage() {
		System.err.println("Usage: CheckMessages (-d dir|dir) [-o outputfile] [-l lang] [-i parent.directoryToIgnore]");
		System.exit(-1);
	}

	/**
	 * Every key of the chosen messages file; checkFile tests each literal key against it.
	 */
	private final Set<String> messages = new HashSet<>();
	/**
	 * Keys and annotations of the base messages.properties, used only to write missing
	 * translations with their comments to the output file.
	 */
	private final AnnotatedProperties defaultMessages = new AnnotatedProperties();

	/**
	 * Starts as every key and loses each one a source call uses; what remains is reported as
	 * unused.
	 */
	private final Set<String> unusedMessages = new HashSet<String>();
	/**
	 * Set only while checking the default language, so missing keys or load errors in a
	 * translation are reported without failing the run.
	 */
	private boolean errorFound = false;

	private String lang;

	private int unused;
	private int inconsistent;
	private int unsatisfied;
	private int variable;
	private int concatenated;
	private PrintStream outputFile;

	/**
	 * Keys already written to the output file, so a key missing in several places is written once.
	 */
	private Set<String> outputSet = new HashSet<String>();

	public void run(File baseDir, String lang, PrintStream outputFile, HashSet<String> ignoreDir) throws Exception {
		this.outputFile = outputFile;
		if (!baseDir.isDirectory()) {
			throw new Exception("Check should be called with a directory, not a file: " + baseDir.getPath());
		}

		this.lang = lang;

		// For example, lang de looks for messages_de.properties and a null lang looks for
		// messages.properties.
		String fn = lang == null ? "messages.properties" : "messages_" + lang + ".properties";

		File messagesFile = findMessagesFile(baseDir, fn, ignoreDir);

		System.out.println("Check messages in: " + baseDir.getPath() + " for file " + messagesFile);

		// The raw text is kept so unused keys can be given a line number; with no file found it is
		// empty and no keys load, so every literal key is unsatisfied.
		String propertiesStr = messagesFile == null ? "" : readFile(messagesFile);
		AnnotatedProperties properties = new AnnotatedProperties();

		if (messagesFile == null) {
			System.err.println("Failed to find messages file: " + fn + " in " + baseDir);
		} else {
			properties.load(new FileInputStream(messagesFile));
		}

		for (Object o : properties.keySet()) {
			messages.add((String) o);
		}
		// dupes key is the message text, value is a list of all the dupe keys.
		MapK<String, List<String>> dupes = new HashMapK<String, List<String>>();
		for (String key : messages) {
			String value = properties.getProperty(key);
			if (dupes.getK(value) == null) {
				dupes.put(value, new ArrayList<String>());
			}
			dupes.getK(value).add(key);
		}
		{
			// Groups holding a single key are dropped, leaving only texts shared by two or more
			// keys; keys A and B both mapped to OK leave one entry OK -> [A, B].
			Iterator<List<String>> i = dupes.values().iterator();
			while (i.hasNext()) {
				if (i.next().size() == 1) {
					i.remove();
				}
			}
		}
		unusedMessages.addAll(messages);

		// Searched separately even when lang is null, in which case the same file is loaded a
		// second time.
		File findMessagesFile = findMessagesFile(baseDir, "messages.properties", ignoreDir);
		if (findMessagesFile != null) {
			defaultMessages.load(new FileInputStream(findMessagesFile));
		}

		checkDirectory(baseDir);

		if (unusedMessages.size() != 0) {
			List<String> orderedUnusedMessages = new ArrayList<String>(unusedMessages);
			Collections.sort(orderedUnusedMessages);
			for (String message : orderedUnusedMessages) {
				// The line is that of the first place the key text appears in the file; when
				// indexOf gives -1, findLineNumber returns 1.
				report(messagesFile, findLineNumber(propertiesStr, propertiesStr.indexOf(message)), "unused", message);
				unused++;
			}
		} else {
			report(messagesFile, 0, "no unused messages", "");
		}

		if (!quiet && dupes.size() > 0) {
			List<Entry<String, List<String>>> list = new ArrayList<Entry<String, List<String>>>(dupes.entrySet());
			// Largest groups first; subtracting two list sizes cannot overflow.
			Collections.sort(list, new Comparator<Entry<String, List<String>>>() {
				public int compare(Entry<String, List<String>> o1, Entry<String, List<String>> o2) {
					return o2.getValue().size() - o1.getValue().size();
				}
			});
			for (Entry<String, List<String>> dupe : list) {
				System.out.println("dupe " + dupe.getValue().size() + " " + dupe.getKey() + " : " + dupe.getValue());
			}
		}

		if (properties.getErrors().size() > 0) {
			if (lang == null) {
				errorFound = true;
			}
			for (String error : properties.getErrors()) {
				System.out.println("error " + error);
			}
		}

		System.out.println("Summary: " + baseDir.getPath() + " for file " + messagesFile);
		System.out.println("  Unsatisfied: " + unsatisfied);
		System.out.println("       Unused: " + unused);
		System.out.println(" Inconsistent: " + inconsistent);
		System.out.println("     Variable: " + variable);
		System.out.println(" Concatenated: " + concatenated);
		System.out.println("        Dupes: " + dupes.size());
		System.out.println("       Errors: " + properties.getErrors().size());

		if (errorFound) {
			throw new Exception("Errors found during message checks.");
		}
	}

	/**
	 * Depth-first search returning the first match in listFiles order. A directory and its whole
	 * subtree are skipped when the ignore set marks it: "." matches names starting with a dot, and
	 * other entries match the name ignoring case or appear anywhere in the directory's full path.
	 */
	private File findMessagesFile(File dir, String messageFileName, HashSet<String> ignoreDir) throws Exception {
		Iterator<String> itr = ignoreDir.iterator();
		String temp = "";
		while (itr.hasNext()) {
			temp = itr.next();
			if (temp.equalsIgnoreCase(".")) {
				if (dir.getName().startsWith(temp) && !dir.getName().matches("\\.\\.?")) {
					return null;
				}
			} else {
				if (temp.equalsIgnoreCase(dir.getName()) || (dir.getParent() + File.separatorChar + dir.getName()).contains(temp)) {
					return null;
				}
			}
		}

		File messagesFile = new File(dir, messageFileName);
		if (messagesFile.exists()) {
			return messagesFile;
		}

		File[] files = dir.listFiles();
		File result = null;
		for (int i = 0; i < files.length; i++) {

			if (files[i].isDirectory()) {
				result = findMessagesFile(files[i], messageFileName, ignoreDir);
				if (result != null) {
					return result;
				}
			}
		}
		return null;
	}

	private void checkDirectory(File dir) throws Exception {
		// Uses its own rule for CVS and dot-named directories, independent of the -i set, so
		// directories skipped when finding the messages file are still scanned for calls.
		if ("CVS".equals(dir.getName()) || (dir.getName().startsWith(".") && !dir.getName().matches("\\.\\.?"))) {
			return;
		}

		for (File file : dir.listFiles()) {
			if (file.isDirectory()) {
				checkDirectory(file);
			} else if (file.getName().endsWith(".java") && !file.getName().matches("(?i).*test.*")) {
				checkFile(file);
			}
		}
	}

	/**
	 * Lets whitespace, block comments and line comments sit between the tokens of a call; the
	 * trailing (?-s) turns DOTALL off again after each use, so the captured argument stays on one
	 * line.
	 */
	private static String SPACE = "(?s)(?:\\s|/\\*.*?\\*/|//.*?$)*(?-s)";
	/**
	 * Group 1 is the first argument, ended lazily at the first comma or closing parenthesis, so
	 * msg.msg("A.b", x) captures "A.b" with its quotes and msg.msg(key) captures key.
	 */
	private static Pattern pattern = Pattern
			.compile("msg" + SPACE + "\\." + SPACE + "msg" + SPACE + "\\(" + SPACE + "(.*?)" + SPACE + "(?:,|\\))",
					Pattern.MULTILINE | Pattern.DOTALL);

	private void checkFile(File file) throws Exception {
		// The base name is the text before the first dot, Foo for Foo.java; names starting with a
		// dot are skipped.
		int periodIndex = file.getName().indexOf('.');
		if (periodIndex < 1)
			return;
		String fileBase = file.getName().substring(0, periodIndex);
		String fileContents = readFile(file);

		Matcher matcher = pattern.matcher(fileContents);
		String parameter = null;
		int start = 0;
		while (matcher.find(start)) {
			// Searching again from one past the match start, not from its end, lets a candidate
			// that begins inside the previous match be found.
			start = matcher.start() + 1;
			parameter = matcher.group(1);
			// Anything not starting with a quote, such as a constant or variable, cannot be looked
			// up and is only counted.
			if (!parameter.startsWith("\"")) {
				report(file, findLineNumber(fileContents, matcher.start()), "variable", parameter);
				variable++;
			} else {
				// Check for constant concatenation.
				if (parameter.indexOf("\"", 1) != parameter.length() - 1) {
					report(file, findLineNumber(fileContents, matcher.start()), "concatenated", parameter);
					concatenated++;
				} else {
					// Replacing the first quote twice removes both, because after the first
					// removal the closing quote is the only one left.
					parameter = parameter.replaceFirst("\"", ""); // Strip first
																	// "
					parameter = parameter.replaceFirst("\"", ""); // Strip last
																	// "
					if (!messages.contains(parameter)) {
						report(file, findLineNumber(fileContents, matcher.start()), "unsatisfied", parameter);
						unsatisfied++;
						// For a translation, missing keys go to the output file, if any, with the
						// default text and its annotation, ready to be translated.
						if (lang == null) {
							errorFound = true;
						} else {
							if (outputFile != null) {
								if (!outputSet.contains(parameter)) {
									String comment = defaultMessages.getAnnotation(parameter);
									if (comment != null) {
										outputFile.println(comment);
									}
									outputFile.println(parameter + "=" + defaultMessages.get(parameter));
									outputSet.add(parameter);
								}
							}
						}
					} else {
						// Keys are expected to begin with the file's base name or Global, like
						// Foo.title in Foo.java; others are counted and printed unless -q is set.
						if (!parameter.startsWith(fileBase) && !parameter.startsWith("Global")) {
							if (!quiet) {
								report(file, findLineNumber(fileContents, matcher.start()), "inconsistent", parameter);
							}
							inconsistent++;
						}

						unusedMessages.remove(parameter);
					}
				}
			}
		}
	}

	private String readFile(File file) throws FileNotFoundException, IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		itec.util.Files.copy(file, baos);
		// Decodes the bytes with the platform default charset.
		return baos.toString();
	}

	/**
	 * Counts the newlines at or before point, plus one: for "a\nb" and point 2, the first newline
	 * gives index 2, which is not beyond point, so the result is 2.
	 */
	private static int findLineNumber(String str, int point) {
		int lineNumber = 1;
		int index = 0;
		// index is 0 once no further newline exists
		while ((index = 1 + str.indexOf("\n", index)) > 0 && index <= point) {
			lineNumber++;
		}
		return lineNumber;
	}

	private void report(File f, int line, String prefix, String s) {
		System.out.println(prefix + " " + f + ":" + line + " " + s);
	}

}
