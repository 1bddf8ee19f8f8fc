/*
 * Loads logging settings from trace.properties on the classpath into the global LogManager once,
 * when the class is first initialized; init() only forces that, and any failure is swallowed.
 */
package itec.util.logging;

import java.util.logging.LogManager;

public class TraceConfig {
  
  static {
    try {
      loadConfig();
    } catch (SecurityException se) {} // Ignore
  }

  /**
   * Triggers the static initializer for this class
   */
  static void init() {
  }
  
  protected static void loadConfig() {
    try {
      LogManager.getLogManager().readConfiguration(
        TraceConfig.class.getClassLoader().getResourceAsStream("trace.properties"));
    } catch (Throwable t) {}
  }

}
