package cl.mivavel.log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class reads and manages a log file.
 */
final class LogFile implements Comparable<LogFile> {

	/**
	 * Index and label for this instance.
	 */
	private final int index;
	private final String label;
	
	/**
	 * Log file and reader.
	 */
	private final File file;
	private final BufferedReader reader;
	
	/**
	 * Log file end reached flag.
	 */
	private boolean eof;
	
	/**
	 * Non-null if a datetime marker line was read, to be assigned to next read log block.
	 */
	private String pendingLine;
	
	/**
	 * Datetime, in milliseconds, of the pending line and of this entry.
	 */
	private long pendingTime, lastTime;
	
	/**
	 * Log filter.
	 */
	private final String filter;
	
	/**
	 * Log filtered lines/entries.
	 */
	private final List<String> lines;
	
	/**
	 * Constructor.
	 * 
	 * @param index Index of this log file, used for its label and ordering.
	 * @param file Log file to read.
	 * @param filter Text an entry header must contain, or null for no filter.
	 * @throws IOException The file could not be opened.
	 */
	LogFile(final int index, final File file, final String filter) throws IOException {
		super();
		this.index = index;
		this.file = file;
		this.filter = filter;
		this.reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.ISO_8859_1));
		// Zero-padded to two digits, so index 3 gives "03"; index 100 and up gives three digits.
		this.label = String.format("%02d", index);
		this.lines = new ArrayList<String>();
		this.eof = false;
	}

	/**
	 * Obtains log label.
	 * 
	 * @return Log label.
	 */
	final String label() {
		return label;
	}
	
	/**
	 * Obtains file.
	 * 
	 * @return File instance.
	 */
	final File file() {
		return file;
	}
	
	/**
	 * Obtains current log lines, if any.
	 * 
	 * @return Log lines, or null.
	 */
	final List<String> getLines() {
		// Callers iterate only after readEntry returned true, which guarantees at least one line.
		return lines.size() > 0 ? lines : null;
	}

	/**
	 * Regular expression used to identify a timestamped log header line.
	 */
	private static final Pattern HEADER_PATTERN = Pattern
			.compile("^\\[([-0-9]+ [-+:.0-9]+)\\] \\[[A-Z]+\\] \\[[.A-Z]+\\] \\[.*$", Pattern.CASE_INSENSITIVE);

	/**
	 * Date-time format for log entries.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
	
	/**
	 * Reads one whole log entry from this log file.
	 * 
	 * @return True if an entry was read; false if log file end reached.
	 * @throws IOException Some I/O prevented this method from completing.
	 * @throws ParseException Unexpected date-time string found in log file.
	 */
	final boolean readEntry() throws IOException, ParseException {
		
		// Initial/blank state
		lines.clear();
		// Long.MAX_VALUE marks that no header has been read into this entry yet.
		lastTime = Long.MAX_VALUE;
		
		String line;
		String dateTime;
		long msTime;
		// True while the current entry passes the filter; with no filter every entry passes.
		boolean matchesFilter = this.filter == null;
		
		// Once eof is set, every later call returns false with no lines.
		while (!eof) {
			if (pendingLine != null) {
				
				// The header that ended the previous entry starts this one.
				line = pendingLine;
				pendingLine = null;
				msTime = pendingTime;
				pendingTime = 0;
			} else if ((line = reader.readLine()) == null) {
				
				eof = true;
				reader.close();
				
				// The final entry is discarded if its header lacks the filter text.
				if (!matchesFilter) {
					lines.clear();
					lastTime = Long.MAX_VALUE;
				}
				
				break;
			} else {
				final Matcher matcher;
				
				// Assume regular line, unless at header. Any non-header lines BEFORE any header are considered part of first log entry.
				if (!((matcher = HEADER_PATTERN.matcher(line)).matches())) {
					
					// Regular entry line
					lines.add(line);
					// Continuation lines, and lines before the first header, join the current
					// entry without changing its time or filter result.
					continue;
				} else {
					// New entry line, keep parsing!
					dateTime = matcher.group(1);
					msTime = DATE_FORMAT.parse(dateTime).getTime();
					
					// A second header ends the current entry: a matching one is returned and this
					// header is kept for the next call, while a non-matching one is discarded and
					// reading goes on from this header.
					if (lastTime < Long.MAX_VALUE) {
						if (matchesFilter) {
							pendingLine = line;
							pendingTime = msTime;
							break;
						} else {
							lines.clear();
							lastTime = Long.MAX_VALUE;
							matchesFilter = this.filter == null;
						}
					}
				}
			}
			
			lines.add(line);
			lastTime = msTime;
			
			// Only header lines are tested against the filter.
			if (this.filter != null) {
				matchesFilter = line.indexOf(this.filter) >= 0;
			}
		}
		
		return lines.size() > 0;
	}

	@Override
	public final int compareTo(final LogFile that) {
		int result;
		// Earliest entry first, with ties broken by index. An entry with no header keeps
		// Long.MAX_VALUE and sorts last.
		return (result = Long.compare(this.lastTime, that.lastTime)) != 0 ? result :
			Integer.compare(this.index, that.index);
	}
}
