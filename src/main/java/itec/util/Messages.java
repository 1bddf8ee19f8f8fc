/*
 * Loads the package's messages resource bundle for the default locale, read as UTF-8, and formats
 * messages from it with MessageFormat. It also loads the package's base messages.properties and
 * pairs each key's localized and base strings in two lookups. Instances are cached per package
 * through weak references, so an unused one may be rebuilt later.
 */
package itec.util;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.commons.logging.LogFactory;

public class Messages {
	private ResourceBundle messages;
	/**
	 * Maps localized text to the base text with the same key; mapFromUS holds the reverse.
	 */
	private MapK<String,String> mapToUS=new HashMapK<String,String>();
	private MapK<String,String> mapFromUS=new HashMapK<String,String>();
	/**
	 * Returns the input unchanged when it has no mapping.
	 */
	public String getUS(String localizedString) {
		String s=mapToUS.getK(localizedString);
		return s==null ? localizedString:s;
	}

	
	public String getLocalized(String usString) {
		String s=mapFromUS.getK(usString);
		return s==null ? usString:s;
	}
	
	private Messages(Class<?> c) {
		// The custom Control reads each candidate properties file through a UTF-8 reader;
		// returning null lets the lookup move on to the other candidate locales.
		messages=ResourceBundle.getBundle(c.getPackage().getName()+".messages", new ResourceBundle.Control (){
			public ResourceBundle newBundle(String baseName, Locale locale,
					String format, ClassLoader loader, boolean reload)
					throws UnsupportedEncodingException, IOException {
				String bundleName = toBundleName(baseName, locale);
				InputStream is = loader.getResourceAsStream(toResourceName(bundleName, "properties"));
			    if (is != null) {
			        try {
			            return new PropertyResourceBundle(new InputStreamReader(is, "UTF-8"));
			        } finally { is.close(); }
			    }
			    return null;
			}		
		});
		Properties defaultMessages=new Properties();
		// Loaded relative to c's package, so its keys match the bundle's keys in the loop below.
		try {defaultMessages.load(c.getResourceAsStream("messages.properties"));} catch (IOException e) {throw new IllegalArgumentException("Failed to load messages.properties", e);}
		for (String key:messages.keySet()) {
			String localizedString=messages.getString(key);
			String usString=defaultMessages.getProperty(key);
			mapToUS.put(localizedString, usString);
			mapFromUS.put(usString, localizedString);
		}
	}

	private static MapK<String,Reference<Messages>> messageBundles=new HashMapK<String,Reference<Messages>>(); 

	public static Messages getMessages(Class<?> c) {
		String pkg=c.getPackage().getName();
		Reference<Messages> ref;
		// Lookup and creation share one lock, so concurrent callers for one package get a single
		// instance while it stays reachable.
		synchronized(messageBundles) {
			Messages msgs=(ref=messageBundles.getK(pkg))==null?null:ref.get();
			if (msgs==null) messageBundles.put(pkg, new WeakReference<Messages>(msgs=new Messages(c)));
			return msgs;
		}
	}
	
	private String getString(String key){
		try {
			return messages.getString(key);
		} catch (MissingResourceException e) {
			LogFactory.getLog(Messages.class).warn("Missing Resource",e);
			return key;
		}
	}
	
	/**
	 * Cache for the no-argument msg, keyed by format key and filled on first request.
	 */
	private MapK<String,String> formatted=new HashMapK<String,String>();
	private Object[] none=new Object[0];
	public String msg(String formatKey) {
		String val=formatted.getK(formatKey);
		if (val==null) {
			val=MessageFormat.format(getString(formatKey), none);
			formatted.put(formatKey,val);
		}
		return val;
	}
	public String msg(String formatKey, Object arg1) {return  MessageFormat.format(getString(formatKey), arg1);}
	public String msg(String formatKey, Object arg1, Object arg2) {return MessageFormat.format(getString(formatKey), arg1, arg2);}
	public String msg(String formatKey, Object arg1, Object arg2, Object arg3) {return MessageFormat.format(getString(formatKey),arg1,arg2,arg3);}
	public String msg(String formatKey, Object arg1, Object arg2, Object arg3, Object arg4){return MessageFormat.format(getString(formatKey), arg1,arg2,arg3,arg4);}
	public String msg(String formatKey, Object[] arg){return MessageFormat.format(getString(formatKey), arg);}
	public boolean contains(String key) {return messages.containsKey(key);}	
	
	
	public Color color(String formatKey, Color def) {
		Color c=def;
		// Any failure, such as a missing key whose returned key text is not a colour code, leaves
		// def; e.g. a value of #FF0000 decodes to red.
		try {c=Color.decode(msg(formatKey));} catch (Throwable t) {}
		return c;
	}
}
