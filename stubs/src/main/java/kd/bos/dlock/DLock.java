// Stand-in for the host platform: named locks shared by all threads of this process.
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

public class DLock implements AutoCloseable {
    /** Held locks by name; guarded by itself, waiters wait on it. */
    private static final Map<String, Hold> HELD = new HashMap<>();

    private static final class Hold {
        private final Thread owner = Thread.currentThread();
        private int count;
    }

    private final String key;
    private final boolean reentrant;
    /** The hold this lock took, and how many times it took it. */
    private Hold mine;
    private int mineCount;

    private DLock(String key, boolean reentrant) {
        this.key = key;
        this.reentrant = reentrant;
    }

    public static DLock create(String key) {
        return new DLock(key, false);
    }

    /** The same thread may take a reentrant lock again while it holds it. */
    public static DLock createReentrant(String key) {
        return new DLock(key, true);
    }

    /** One in-process store serves every mode: nothing to switch. */
    public void fastMode() {
    }

    public void lock() {
        tryLock(Long.MAX_VALUE);
    }

    /** Waits up to timeoutMillis for the lock; false if another holder kept it that long. */
    public boolean tryLock(long timeoutMillis) {
        long start = System.currentTimeMillis();
        boolean interrupted = false;
        try {
            synchronized (HELD) {
                while (true) {
                    Hold hold = HELD.get(key);
                    if (hold == null) {
                        hold = new Hold();
                        HELD.put(key, hold);
                    }
                    if (hold.count == 0 || reentrant && hold.owner == Thread.currentThread()) {
                        hold.count++;
                        mine = hold;
                        mineCount++;
                        return true;
                    }
                    long left = timeoutMillis - (System.currentTimeMillis() - start);
                    if (left <= 0) {
                        return false;
                    }
                    try {
                        HELD.wait(left);
                    } catch (InterruptedException e) {
                        interrupted = true;
                    }
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Gives back one take of this lock; does nothing if this lock does not hold it. */
    public void unlock() {
        synchronized (HELD) {
            if (mineCount == 0 || HELD.get(key) != mine) {
                mine = null;
                mineCount = 0;
                return;
            }
            mineCount--;
            if (--mine.count == 0) {
                HELD.remove(key);
                HELD.notifyAll();
            }
            if (mineCount == 0) {
                mine = null;
            }
        }
    }

    /** Gives back every take of this lock. */
    @Override
    public void close() {
        synchronized (HELD) {
            while (mineCount > 0) {
                unlock();
            }
        }
    }

    /** Frees the named locks whoever holds them. */
    public static void forceUnlock(String[] keys) {
        synchronized (HELD) {
            for (String key : keys) {
                HELD.remove(key);
            }
            HELD.notifyAll();
        }
    }
}
