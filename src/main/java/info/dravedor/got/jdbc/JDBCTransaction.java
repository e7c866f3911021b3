package info.dravedor.got.jdbc;

/**
 * Transactions on one database. Statements run between begin and commit or rollback, on the same
 * thread, share one connection.
 */
public interface JDBCTransaction {

    /**
     * Must be ended by commitTransaction or rollbackTransaction on the same thread.
     */
    void beginTransaction();

    void commitTransaction();

    void rollbackTransaction();

    void close();
}
