/*
 * Decides which tables the schema readers skip, using regexes registered one by one; when none are
 * registered, no table is ignored.
 */
package info.dravedor.got.database;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A table is ignored when its whole name matches one of the regexes.
 */
public class DatabaseConfigImpl implements DatabaseConfig {

    private final List<Pattern> ignoreReaderPatterns = new ArrayList<>();

    public void addIgnoreReaderRegex(String ignoreReaderRegex) {
        // A malformed regex throws PatternSyntaxException here, when it is registered, not later
        // during a read.
        ignoreReaderPatterns.add(Pattern.compile(ignoreReaderRegex));
    }

    @Override
    public boolean ignoreReader(String tableName) {
        for (Pattern pattern : ignoreReaderPatterns) {
            if (pattern.matcher(tableName).matches()) {
                return true;
            }
        }
        return false;
    }
}
