/*
 * Holds a lock flag and an epoch counter. A caller takes ticket() first and later passes it to
 * allow(), which succeeds only while unlocked and only if the lock state has not changed since.
 */
package ee.elnonor.console;

/** Lock switch for marks. Every change of the lock state advances an epoch, so a
 * ticket taken before the change is no longer allowed. */
final class MarkGate {
    private volatile int epoch;
    private volatile boolean locked;

    boolean locked() {
        return locked;
    }

    void set(boolean lock) {
        if(locked != lock) {
            locked = lock;
            /* invalidate tickets taken under the previous state */
            epoch++;
        }
    }

    int ticket() {
        return epoch;
    }

    boolean allow(int ticket) {
        // A ticket of 4 taken while unlocked fails after a lock and unlock, since the epoch is
        // then 6.
        return !locked && ticket == epoch;
    }
}
