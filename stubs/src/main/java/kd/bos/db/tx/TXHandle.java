// Stand-in for the host platform: one open transaction scope; the outermost commits on close unless marked for rollback,
// then runs the work queued for that end.
package kd.bos.db.tx;

import java.sql.SQLException;

import stubs.Db;

public class TXHandle implements AutoCloseable {
    private final Db.Tx tx;
    private final boolean own;
    private boolean closed;

    TXHandle(Db.Tx tx, boolean own) {
        this.tx = tx;
        this.own = own;
        tx.depth++;
    }

    public void markRollback() {
        tx.rollback = true;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        tx.depth--;
        if (tx.depth > 0) {
            return;
        }
        boolean rolledBack = tx.rollback;
        try {
            if (rolledBack) {
                tx.connection.rollback();
            } else {
                tx.connection.commit();
            }
            tx.rollback = false;
            if (own) {
                Db.pop(tx);
            } else {
                tx.connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        java.util.List<Runnable> after = new java.util.ArrayList<>(rolledBack ? tx.afterRollback : tx.after);
        tx.after.clear();
        tx.afterRollback.clear();
        after.forEach(Runnable::run);
    }
}
