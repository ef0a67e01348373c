/*
 * Gives each test its own in-memory H2 database, named with a counter so that no test sees
 * another's rows. It also reads the first column of any query as strings.
 */
package kd.bos.license;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.example.LicenseExample;

/** A fresh database with the example's sample data for each test, and a reader of one column. */
public final class DbTestSupport {
    private static final AtomicInteger DATABASES = new AtomicInteger();

    private DbTestSupport() {
    }

    public static void freshDatabase() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections; without
        // it, H2 drops it when the last connection closes.
        LicenseExample.setUp("jdbc:h2:mem:test" + DATABASES.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
        LicenseExample.seed();
    }

    public static List<String> column(String sql) {
        return DB.query(DBRoute.base, sql, rs -> {
            List<String> values = new ArrayList<>();
            while (rs.next()) {
                // SQL NULL comes back as null and is kept in the list.
                values.add(rs.getString(1));
            }
            return values;
        });
    }
}
