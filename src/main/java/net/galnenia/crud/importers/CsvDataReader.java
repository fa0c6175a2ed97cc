package net.galnenia.crud.importers;

import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads UTF-8 comma separated text: the first line names the columns. A field in double quotes may
 * hold commas, line breaks and doubled quotes. Blank lines are skipped; the record count is not
 * known in advance, so progress goes by the bytes read.
 */
public class CsvDataReader implements DataReader {
    private final BufferedReader reader;
    private final long totalSize;
    private long loadedSize;
    private List<String> names;

    public CsvDataReader(InputStream in, long totalSize) throws IOException {
        this.totalSize = totalSize;
        // Progress counts the bytes handed to the decoder. The readers buffer ahead, so loadedSize
        // can run ahead of the records parsed.
        this.reader = new BufferedReader(new InputStreamReader(new FilterInputStream(in) {
            @Override
            public int read() throws IOException {
                int b = super.read();
                if (b >= 0)
                    loadedSize++;
                return b;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                if (n > 0)
                    loadedSize += n;
                return n;
            }
        }, "UTF-8"));

        names = readFields();
        // An empty text gives no names, and read then returns null at once.
        if (names == null)
            names = new ArrayList<String>();
        // A byte order mark written by spreadsheet programs is not part of the first name.
        if (!names.isEmpty() && names.get(0).startsWith("\uFEFF"))
            names.set(0, names.get(0).substring(1));
    }

    @Override
    public DataRecord read() throws Exception {
        List<String> fields;
        do {
            fields = readFields();
            if (fields == null)
                return null;
        } while (fields.size() == 1 && fields.get(0).isEmpty());

        Map<String, Object> values = new LinkedHashMap<String, Object>();
        // Values follow the header. Missing trailing fields are null, extra fields are dropped,
        // and empty fields become null. A repeated name keeps its first position but takes the
        // last value.
        for (int i = 0; i < names.size(); i++) {
            String value = i < fields.size() ? fields.get(i) : null;
            values.put(names.get(i), value == null || value.isEmpty() ? null : value);
        }
        return new DataRecord(values);
    }

    /**
     * The fields of the next line, or null at the end of the text.
     */
    private List<String> readFields() throws IOException {
        // readLine drops the line ending, so a line break inside a quoted field comes back as \n.
        String line = reader.readLine();
        if (line == null)
            return null;

        List<String> fields = new ArrayList<String>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; ; i++) {
            if (i == line.length()) {
                if (!quoted)
                    break;
                // A quoted field goes on over the line break.
                line = reader.readLine();
                // A quote that is never closed ends the field with what has been read.
                if (line == null)
                    break;
                field.append('\n');
                // Set to -1 so that the loop's i++ starts the next line at its first character.
                i = -1;
                continue;
            }
            char c = line.charAt(i);
            if (quoted) {
                if (c != '"') {
                    field.append(c);
                } else if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    field.append('"');
                    i++;
                } else {
                    quoted = false;
                }
            } else if (c == '"') {
                // A quote only switches the mode and is never stored, so a"b"c reads as abc.
                quoted = true;
            } else if (c == ',') {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        fields.add(field.toString());
        return fields;
    }

    @Override
    public int getCount() {
        return -1;
    }

    @Override
    public long getTotalSize() {
        return totalSize;
    }

    @Override
    public long getLoadedSize() {
        return loadedSize;
    }

    @Override
    public void close() throws Exception {
        reader.close();
    }
}
