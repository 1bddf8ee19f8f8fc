/*
 * Formats java.util.logging records as text: a time stamp, the level name padded to seven
 * characters, the thread name, and the file and line of the code that logged, then the message and
 * any stack trace. A full date line comes before the first record and whenever the day of year
 * changes. The prefix is padded to the previous prefix's width so messages line up. Both features
 * keep state between calls, which is why format is synchronized.
 */
package itec.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * A Formatter for the Logger trace facility.
 * Define a subclass of this to change things like
 * timestamps.
 *
 */
public class ITraceFormatter extends Formatter {
  private static final String lineEnd = System.getProperty("line.separator");
  private int last_day_of_year;
  private DateFormat dateFormat;
  private DateFormat timeFormat;
  private FieldPosition dummy = new FieldPosition(0);
  private Date tmpDate = new Date();
  private Calendar tmpCal = Calendar.getInstance();
  private int min = 0;

  public ITraceFormatter() {
    this(true);
  }

  public ITraceFormatter(boolean millis) {
    dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z");
    timeFormat = new SimpleDateFormat(millis ? "HH.mm.ss.SSSS" : "HH.mm.ss");
  }

  /**
   * Finds the frame of the code that called into the logging classes.
   */
  private StackTraceElement findStackTraceElement() {
  	// stack[0] is this method; the loop walks from the outermost frame inward and stops at the
  	// first logging frame it meets, so stack[i] is the frame that called into logging. With no
  	// logging frame, i ends at 0 and this method's own frame is returned.
  	StackTraceElement[] stack = new Throwable().getStackTrace();
  	int i = stack.length;
  	if (i == 0) {
  		return null;
  	}
  	while (i > 0) {
  		String nm = stack[i-1].getClassName();
  		if (nm.startsWith("java.util.logging.") ||
  			nm.startsWith("itec.util.logging") ||
  			nm.startsWith("org.apache.commons.logging."))
  		{
  			break;
  		}
  		i--;
  	}
  	return stack[i];
  }

  @Override
  public synchronized String format (LogRecord record) {
    StringBuffer sb = new StringBuffer();
    long currentMills = record.getMillis();

    tmpCal.setTimeInMillis(currentMills);
    tmpDate.setTime(currentMills);

    int day_of_year = tmpCal.get(Calendar.DAY_OF_YEAR);

    // last_day_of_year starts at 0 and DAY_OF_YEAR starts at 1, so the first record always gets
    // the date line.
    if (day_of_year != last_day_of_year) {
      last_day_of_year = day_of_year;
      dateFormat.format(tmpDate, sb, dummy);
      sb.append(lineEnd);
    }
    timeFormat.format(tmpDate, sb, dummy);
    sb.append(' ');
    String ls = record.getLevel().getName();
    int l = ls.length();
    sb.append(ls);
    while (l++ < 7) sb.append(' ');
    sb.append(" [");
    sb.append(Thread.currentThread().getName());
    sb.append("] ");
    StackTraceElement e = findStackTraceElement();
    if (e != null) {
	    sb.append(e.getFileName());
    	sb.append(":");
      sb.append(e.getLineNumber());
    }
    while (sb.length() < min) {
      sb.append(' ');
    }
    // The width of the prefix's last line, measured after padding, becomes the padding target for
    // the next record.
    min = sb.length() - sb.lastIndexOf("\n") - 1;

    sb.append(" - ");
    sb.append(formatMessage(record));
    sb.append(lineEnd);
    if (record.getThrown() != null) {
      try {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        record.getThrown().printStackTrace(pw);
        pw.close();
        sb.append(sw.toString());
      } catch (Throwable ex) {
      }
    }
    return sb.toString();
  }

}
