// Stand-in for the platform's kd.bos.db.tx.TXHandle: one JDBC transaction, committed on close unless marked for rollback.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {
    final Connection connection;
    private final TXHandle outer;
    private boolean rollback;

    TXHandle(Connection connection, TXHandle outer) {
        this.connection = connection;
        this.outer = outer;
    }

    public void markRollback() {
        (outer == null ? this : outer).rollback = true;
    }

    @Override
    public void close() {
        if (outer != null) {
            return;
        }
        TX.CURRENT.remove();
        try (Connection c = connection) {
            if (rollback) {
                c.rollback();
            } else {
                c.commit();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
