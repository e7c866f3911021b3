package info.dravedor.got.database;

/**
 * Settings of one Database.
 */
public interface DatabaseConfig {

    /**
     * True when the readers must skip this table.
     */
    boolean ignoreReader(String tableName);
}
