/*
 * Backend replacement (see Backend.java): the tables, seeded from data/<table>.tsv (a header line
 * of column names, then one row per line, tab-separated; # starts a comment line) and kept in
 * memory for the life of the process.
 */
package backend;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class Db {
    private final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<>();

    Db(File dir) throws IOException {
        File[] files = dir.listFiles((d, name) -> name.endsWith(".tsv"));
        if (files == null) return;
        for (File f : files) {
            List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
            String[] header = null;
            List<Map<String, String>> rows = new ArrayList<>();
            for (String line : lines) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] cells = line.split("\t", -1);
                if (header == null) {
                    header = cells;
                    continue;
                }
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < header.length; i++) row.put(header[i], i < cells.length ? cells[i] : "");
                rows.add(row);
            }
            tables.put(f.getName().replace(".tsv", ""), rows);
        }
    }

    /** A copy of the rows of table that match, in stored order. */
    public synchronized List<Map<String, String>> where(String table, Predicate<Map<String, String>> match) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> row : rows(table)) if (match.test(row)) out.add(new LinkedHashMap<>(row));
        return out;
    }

    public List<Map<String, String>> all(String table) {
        return where(table, r -> true);
    }

    /** The first row whose column equals value, or null. */
    public synchronized Map<String, String> first(String table, String column, String value) {
        for (Map<String, String> row : rows(table)) if (value.equals(row.get(column))) return new LinkedHashMap<>(row);
        return null;
    }

    /** Adds a row; when key is given and the row has no value for it, the next number is used. */
    public synchronized Map<String, String> insert(String table, String key, Map<String, String> row) {
        Map<String, String> copy = new LinkedHashMap<>(row);
        if (key != null && (copy.get(key) == null || copy.get(key).isEmpty())) copy.put(key, String.valueOf(nextId(table, key)));
        rows(table).add(copy);
        return new LinkedHashMap<>(copy);
    }

    /** Sets the given columns on every matching row; returns how many changed. */
    public synchronized int update(String table, Predicate<Map<String, String>> match, Map<String, String> values) {
        int n = 0;
        for (Map<String, String> row : rows(table)) {
            if (match.test(row)) {
                row.putAll(values);
                n++;
            }
        }
        return n;
    }

    public synchronized int delete(String table, Predicate<Map<String, String>> match) {
        List<Map<String, String>> rows = rows(table);
        int before = rows.size();
        rows.removeIf(match);
        return before - rows.size();
    }

    public synchronized long nextId(String table, String key) {
        long max = 0;
        for (Map<String, String> row : rows(table)) {
            try {
                max = Math.max(max, Long.parseLong(row.getOrDefault(key, "0")));
            } catch (NumberFormatException ignored) {
            }
        }
        return max + 1;
    }

    private List<Map<String, String>> rows(String table) {
        return tables.computeIfAbsent(table, t -> new ArrayList<>());
    }

    /** The member whose id this is; null for an empty or unknown id. */
    Map<String, String> member(String mobileIdx) {
        return mobileIdx.isEmpty() ? null : first("members", "mobileidx", mobileIdx);
    }

    /** Map of column/value pairs: values("a", "1", "b", "2"). */
    public static Map<String, String> values(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        return m;
    }
}
