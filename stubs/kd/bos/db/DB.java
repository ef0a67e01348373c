// Stand-in for the platform's kd.bos.db.DB: runs SQL on a real JDBC database, the URL of the setting db.url
// (default an in-memory H2 database); inside TX.required it uses that transaction's connection.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.tx.TX;

public class DB {
    private static final AtomicLong ID = new AtomicLong(System.currentTimeMillis() * 1000);

    public static Connection connect() throws SQLException {
        return DriverManager.getConnection(System.getProperty("db.url", "jdbc:h2:mem:license;DB_CLOSE_DELAY=-1"));
    }

    private interface Work<T> {
        T run(PreparedStatement statement) throws Exception;
    }

    private static <T> T run(String sql, Work<T> work) {
        Connection transaction = TX.connection();
        try {
            Connection connection = transaction != null ? transaction : connect();
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                return work.run(statement);
            } finally {
                if (transaction == null) {
                    connection.close();
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            statement.setObject(i + 1, value instanceof java.util.Date ? new Timestamp(((java.util.Date) value).getTime()) : value);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    /**
     * The route is ignored, and all SQL goes to the single database of db.url, whereas the
     * platform's DB sends each route to its own database.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(sql, statement -> {
            bind(statement, params);
            try (ResultSet rs = statement.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return query(route, sql.getSql(), sql.getParams(), rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            List<Row> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> values = new HashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    values.put(meta.getColumnLabel(i), rs.getObject(i));
                }
                rows.add(new Row(values));
            }
            return new DataSet(rows);
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, new SqlBuilder().append(sql));
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSql(), sql.getParams());
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return run(sql, statement -> {
            bind(statement, params);
            return statement.execute();
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return run(sql, statement -> {
            for (Object[] row : params) {
                bind(statement, row);
                statement.addBatch();
            }
            return statement.executeBatch();
        });
    }

    public static long genLongId(String table) {
        return ID.incrementAndGet();
    }

    public static long genGlobalLongId() {
        return ID.incrementAndGet();
    }

    public static String genStringId(String table) {
        return String.valueOf(ID.incrementAndGet());
    }
}
