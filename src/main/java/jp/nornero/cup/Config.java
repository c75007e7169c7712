/*
 * Parses UTF-8 text into a map of trimmed names and values, one "Name: value" pair per line. Blank
 * lines are skipped, and a later line with the same name replaces the earlier value. The
 * no-argument constructor gives an empty map filled through put. get returns null for a name never
 * set.
 */
package jp.nornero.cup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Content settings, read from "Name: value" lines.
 */
public class Config {

    private final Map<String, String> mValues = new HashMap<String, String>();

    public Config() {
    }

    /**
     * @throws IOException when a line that is not blank has no "Name:" part.
     */
    public Config(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.trim().length() == 0) {
                continue;
            }
            int colon = line.indexOf(':');
            // colon <= 0 covers both a line with no colon and one with an empty name, such as ":
            // x".
            if (colon <= 0) {
                throw new IOException("not a config line: " + line);
            }
            // Splits at the first colon only, so a value may itself contain colons.
            put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
    }

    public String get(String name) {
        return mValues.get(name);
    }

    public void put(String name, String value) {
        mValues.put(name, value);
    }
}
