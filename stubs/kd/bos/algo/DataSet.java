// Stand-in for the platform's kd.bos.algo.DataSet: the rows of one query, read once in order.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<Row> rows;
    private int position;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public Row next() {
        return rows.get(position++);
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.subList(position, rows.size()).iterator();
    }

    @Override
    public void close() {
        position = rows.size();
    }
}
