/*
 * Merges several log files named by the arguments into one stream on standard output, ordering
 * whole entries by their timestamps. Each readable path gets a numbered LogFile that shares the
 * optional "filter" system property, and a label-to-path line is printed for each file whose first
 * entry can be read. The file holding the earliest current entry is then found by sorting; its
 * lines are printed with its label, and its next entry is read. Once only one file is left, its
 * entries are printed in order until it ends. Any failure prints each message along the cause
 * chain and exits with status 1.
 */
package cl.mivavel.log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Entry-point for application.
 */
public final class Main {
	
	private Main() {
		super();
	}

	/**
	 * Main function for program.
	 * 
	 * @param args Standard arguments list.
	 */
	public static void main(final String[] args) {
		
		try {
			String filter;
			
			// Obtain log filter
			if ((filter = System.getProperty("filter")) != null && filter.isEmpty()) {
				filter = null;
			}
			
			// Obtain log input files
			final List<LogFile> logFiles;
			{
				final int n;
				final ArrayList<LogFile> files = new ArrayList<LogFile>(n = args.length);
				int f = 0;
				
				for (int i = 0; i < n; i++) {
					
					String path;
					
					if ((path = args[i]) != null && !path.isEmpty()) {
						
						final File file;
						// Unreadable paths are skipped without a message, and f grows only for
						// added files, so labels stay consecutive from 01.
						if ((file = new File(path)).canRead()) {
							files.add(new LogFile(++f, file, filter));
						}
					}
				}
				
				if ((logFiles = Collections.unmodifiableList(files)) == null || logFiles.size() == 0) {
					return;
				}
			}
			
			// Obtain first block from each input file
			final ArrayList<LogFile> remainingFiles;
			{
				remainingFiles = new ArrayList<LogFile>(logFiles);
				final Iterator<LogFile> itLogFile = remainingFiles.iterator();
				
				while (itLogFile.hasNext()) {
					
					final LogFile logFile;
					if ((logFile = itLogFile.next()).readEntry()) {
						
						final String label = logFile.label();
						final String path = logFile.file().getCanonicalPath();
						System.out.println(label + ": " + path);
					} else {
						
						// A file with no first entry is dropped from merging and gets no path
						// line.
						itLogFile.remove();
					}
				}
				
				if (remainingFiles.size() == 0) {
					return;
				}
			}
			
			// Interleave remaining blocks in each input file
			try (final OutputStreamWriter osw = new OutputStreamWriter(System.out, StandardCharsets.ISO_8859_1)) {
				try (final BufferedWriter bw = new BufferedWriter(osw)) {
					
					while (remainingFiles.size() >= 2) {
						
						// Sorting by current entry time, then by index, puts the earliest entry
						// first; on equal times the lower-numbered file wins.
						Collections.sort(remainingFiles);
						
						{
							final LogFile logFile;
							final String label = (logFile = remainingFiles.get(0)).label();
							
							for (final String line : logFile.getLines()) {
								bw.write(label);
								bw.write(": ");
								bw.write(line);
								bw.newLine();
							}
							
							if (!logFile.readEntry()) {
								remainingFiles.remove(0);
							}
						}
					}
					
					if (remainingFiles.size() == 1) {
						final LogFile logFile;
						final String label = (logFile = remainingFiles.get(0)).label();
						
						// A do-while is needed because the last file already holds an unprinted
						// entry from its previous read.
						do {
							for (final String line : logFile.getLines()) {
								bw.write(label);
								bw.write(": ");
								bw.write(line);
								bw.newLine();
							}
						} while (logFile.readEntry());
					}
				}
			}
		} catch (Throwable error) {
			
			final StringBuilder sb = new StringBuilder(128);
			String s;
			
			for (Throwable t = error; t != null; t = t.getCause()) {
				if (sb.length() > 0) {
					sb.append(System.lineSeparator());
				}
				sb.append("? ").append((s = t.getMessage()) != null ? s : t.toString());
			}
			
			System.err.println(sb.length() > 0 ? sb.toString() : "? Unknown error");
			System.exit(1);
		}
	}

}
