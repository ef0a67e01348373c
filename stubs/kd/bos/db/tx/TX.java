// Stand-in for the platform's kd.bos.db.tx.TX: a real transaction bound to the current thread; an inner required joins it.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

public class TX {
    static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    public static TXHandle required(String name) {
        TXHandle current = CURRENT.get();
        if (current != null) {
            return new TXHandle(current.connection, current);
        }
        try {
            Connection connection = DB.connect();
            connection.setAutoCommit(false);
            CURRENT.set(new TXHandle(connection, null));
            return CURRENT.get();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static Connection connection() {
        TXHandle current = CURRENT.get();
        return current == null ? null : current.connection;
    }
}
