// Stand-in for the host platform: transactions on the thread's connection (required joins, requiresNew opens another).
package kd.bos.db.tx;

import java.sql.SQLException;

import stubs.Db;

public final class TX {
    private TX() {
    }

    public static TXHandle required() {
        Db.Tx tx = Db.current();
        try {
            if (tx.depth == 0) {
                tx.connection.setAutoCommit(false);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return new TXHandle(tx, false);
    }

    public static TXHandle requiresNew() {
        Db.Tx tx = Db.pushNew();
        try {
            tx.connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return new TXHandle(tx, true);
    }
}
