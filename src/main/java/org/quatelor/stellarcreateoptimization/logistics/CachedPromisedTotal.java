package org.quatelor.stellarcreateoptimization.logistics;

/**
 * One memoised result of RequestPromiseQueue.getTotalPromisedAndRemoveExpired for a stack and
 * expiry time. The total depends on promise age, which only the queue's tick advances, so a value
 * stays valid only within the tick epoch it was stored in.
 */
public final class CachedPromisedTotal {
    private boolean stored;
    private int total;
    private long epoch;

    public void update(int total, long epoch) {
        this.total = total;
        this.epoch = epoch;
        this.stored = true;
    }

    public int getTotal() {
        return total;
    }

    /**
     * The expiry time is part of the cache key already; it is taken here so callers state which
     * query they are asking about.
     */
    public boolean isValid(int expiryTime, long epoch) {
        return stored && this.epoch == epoch;
    }
}
