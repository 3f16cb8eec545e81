/*
 * Parses LogWriter's CSV output one character at a time into rows of Strings and nulls. It keeps a
 * quoted empty field apart from an empty unquoted one, so that empty strings and nulls both
 * survive the round trip.
 */
package com.alneren;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Reads the UTF-8 CSV files that LogWriter writes.
 */
public class CsvUtils {

    /**
     * Passes every row, the header row too, to the consumer. A leading BOM is skipped. A quoted
     * field becomes a String with doubled quotes undone, an empty unquoted field becomes null and
     * any other unquoted field its text. A row ends at its newline, as LogWriter ends every row.
     */
    public static void readFromCsv(InputStream stream, Consumer<List<Object>> consumer) throws IOException {
        Reader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        // Peeks at the first character so that a BOM is dropped and any other first character is
        // read again by the loop.
        reader.mark(1);
        if (reader.read() != '\uFEFF') {
            reader.reset();
        }
        List<Object> row = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        // quoted stays true after the closing quote, so that "" still yields an empty String.
        // inQuotes is true only between the quotes, where commas and newlines count as text.
        boolean quoted = false;
        boolean inQuotes = false;
        int c;
        while ((c = reader.read()) != -1) {
            if (inQuotes) {
                if (c != '"') {
                    field.append((char) c);
                } else {
                    // A doubled quote stands for one quote; a single one closes the field.
                    reader.mark(1);
                    if (reader.read() == '"') {
                        field.append('"');
                    } else {
                        // Puts back the peeked character, usually the comma or newline after the
                        // field, for the loop to act on.
                        reader.reset();
                        inQuotes = false;
                    }
                }
            } else if (c == '"') {
                quoted = true;
                inQuotes = true;
            } else if (c == ',' || c == '\n') {
                // For example, the row 3,"",, gives "3", an empty String and two nulls. Numbers
                // come back as text.
                row.add(quoted || field.length() > 0 ? field.toString() : null);
                field.setLength(0);
                quoted = false;
                if (c == '\n') {
                    consumer.accept(row);
                    row = new ArrayList<>();
                }
            } else if (c != '\r') {
                field.append((char) c);
            }
        }
    }

}
