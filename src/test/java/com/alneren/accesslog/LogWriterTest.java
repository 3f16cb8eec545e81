/*
 * Tests LogWriter's file format and its batches, reading the files back through CsvUtils. It
 * reuses JobsTest's startup so that both classes share one Jenkins, and each test uses its own log
 * name so that the files do not mix.
 */
package com.alneren.accesslog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jenkins.model.Jenkins;

import org.junit.BeforeClass;
import org.junit.Test;

/** LogWriter's row format and batches, read back through CsvUtils. */
public class LogWriterTest {

    @BeforeClass
    public static void startJenkins() throws Exception {
        JobsTest.startJenkins();
    }

    private static Path file(String name) {
        return Jenkins.get().getRootDir().toPath().resolve("logs/" + name + ".csv");
    }

    @Test
    public void rowsAreWrittenAfterOneHeaderAndReadBack() throws Exception {
        // Writes logs/format.csv under the Jenkins root, with TIMESTAMP placed before the given
        // columns.
        LogWriter writer = LogWriter.create("format", "A", "B", "C", "D", "E");
        writer.log("say \"hi\"", "x,y", "", 3, null);
        writer.log("second", true, null, null, null);
        String text = new String(Files.readAllBytes(file("format")), StandardCharsets.UTF_8);
        String timestamp = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";
        // The expected file is a BOM, then a header with every name quoted. Each row then has a
        // timestamp, strings quoted with their inner quotes doubled, numbers and booleans bare,
        // and null as an empty field, so "" and null stay apart.
        assertTrue(text, text.matches("\uFEFF\"TIMESTAMP\",\"A\",\"B\",\"C\",\"D\",\"E\"\n"
                + timestamp + ",\"say \"\"hi\"\"\",\"x,y\",\"\",3,\n" + timestamp + ",\"second\",true,,,\n"));
        List<List<Object>> rows = new ArrayList<>();
        writer.readLog(rows::add);
        assertEquals(List.of("TIMESTAMP", "A", "B", "C", "D", "E"), rows.get(0));
        // 3 comes back as "3", since CsvUtils returns text.
        assertEquals(Arrays.asList("say \"hi\"", "x,y", "", "3", null), rows.get(1).subList(1, 6));
    }

    @Test
    public void aBatchWritesItsRowsWhenItClosesAndAnEmptyOneWritesNothing() throws Exception {
        LogWriter writer = LogWriter.create("batch", "A");
        try (LogWriter.Batch batch = writer.startBatch()) {
            writer.log("one");
            writer.log("two");
            // Rows wait in the batch, so no file exists before it closes, and a second batch may
            // not start in the meantime.
            assertFalse(Files.exists(file("batch")));
            assertThrows(IllegalStateException.class, writer::startBatch);
        }
        List<List<Object>> rows = new ArrayList<>();
        writer.readLog(rows::add);
        assertEquals(List.of("one", "two"), List.of(rows.get(1).get(1), rows.get(2).get(1)));
        LogWriter empty = LogWriter.create("empty", "A");
        // Empty batches write not even the header, and once a batch is closed a new one can start.
        empty.startBatch().close();
        empty.startBatch().close();
        assertFalse(Files.exists(file("empty")));
    }

}
