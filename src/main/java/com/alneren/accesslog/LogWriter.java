/*
 * Appends timestamped rows to one CSV file under the logs folder of the Jenkins root, and reads
 * them back. Each log call either writes its row at once or, while a batch is open, buffers it
 * until the batch closes and then writes all buffered rows in one append. Writing, batching and
 * reading all hold the writer's monitor, so rows from different threads do not interleave.
 */
package com.alneren.accesslog;

import com.alneren.CsvUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Logger;

import jenkins.model.Jenkins;

public class LogWriter {

    /*
     * Logs are written as UTF-8 CSV files starting with a BOM character.
     */

    private static final Logger LOGGER = Logger.getLogger(LogWriter.class.getName());

    private static final byte[] BOM = "\uFEFF".getBytes(StandardCharsets.UTF_8);

    private final File logFile;
    private final SimpleDateFormat timestampFormat;
    private final Object[] header;

    /**
     * Non-null only between startBatch and the returned Batch's close; log checks it to choose
     * between buffering and writing.
     */
    private List<byte[]> batch;

    public static LogWriter create(String name, String... header) {
        return new LogWriter(name, header);
    }

    private LogWriter(String name, String... header) {
        Path rootPath = Jenkins.get().getRootDir().toPath();
        this.logFile = rootPath.resolve("logs").resolve(name + ".csv").toFile();
        this.timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.header = header;
        createParentFolder();
    }

    /**
     * Only one batch may be open per writer, so a second call before close throws
     * IllegalStateException; closing a batch that received no rows writes nothing.
     */
    public synchronized Batch startBatch() {
        if (batch != null) {
            throw new IllegalStateException();
        }
        batch = new ArrayList<byte[]>();
        return () -> {
            synchronized (this) {
                if (!batch.isEmpty()) {
                	flushRows(batch);
                }
                batch = null;
            }
        };
    }

    public synchronized void log(Object... fields) {
        if (batch != null) {
            batch.add(buildRow(false, fields));
        } else {
            flushRows(Arrays.asList(buildRow(false, fields)));
        }
    }

    /**
     * A missing or unreadable file ends reading quietly, so the consumer may receive no rows at
     * all.
     */
    synchronized void readLog(Consumer<List<Object>> consumer) {
        try (InputStream logStream = new FileInputStream(logFile)) {
            CsvUtils.readFromCsv(logStream, (List<Object> row) -> consumer.accept(row));
        } catch (IOException ex) {
            // Nothing to read from
        }
    }

    public interface Batch extends Closeable {
        @Override
        void close();
    }

    private void flushRows(List<byte[]> rows) {
    	try {
    		// createNewFile is true only when this call made the file, so the BOM and header row
    		// are written once, ahead of the first rows.
    		boolean newlyCreated = logFile.createNewFile();
            try (OutputStream logStream = new FileOutputStream(logFile, true)) {
                if (newlyCreated) {
                	logStream.write(BOM);
                	logStream.write(buildRow(true, header));
                }
                for (byte[] row : rows) {
                    logStream.write(row);
                }
            }
        } catch (IOException ioe) {
            // The log entry is lost if we can't write to the log file, but errors should not break anything.
            LOGGER.warning("Failed to write to " + logFile + ": " + ioe);
        }
    }

    /**
     * Strings are quoted with embedded quotes doubled, so a"b is written as "a""b"; null adds an
     * empty field, and other values use toString unquoted. log("admin", true) yields the current
     * time, then ,"admin",true and a newline.
     */
    private byte[] buildRow(boolean isHeader, Object... fields) {
    	StringBuilder sb = new StringBuilder();
    	if (isHeader) {
    		sb.append("\"TIMESTAMP\"");
    	} else {
    		// Only reached while the writer's monitor is held, which keeps the shared
    		// SimpleDateFormat from being used by two threads at once.
    		sb.append(timestampFormat.format(new Date()));
    	}
		for (Object field : fields) {
			sb.append(',');
			if (field instanceof String) {
				String stringField = (String) field;
				sb.append('"');
				if (stringField.indexOf('"') < 0) {
					sb.append(stringField);
				} else {
					sb.append(stringField.replace("\"", "\"\""));
				}
				sb.append('"');
			} else if (field != null) {
				sb.append(field.toString());
			}
		}
    	sb.append('\n');
    	return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private void createParentFolder() {
        // Locks on the class because every writer shares the same logs folder.
        synchronized (LogWriter.class) {
            File folder = logFile.getParentFile();
            if (!folder.exists()) {
                if (!folder.mkdirs()) {
                    LOGGER.warning("Failed to create folder for logs");
                }
            }
        }
    }

}
