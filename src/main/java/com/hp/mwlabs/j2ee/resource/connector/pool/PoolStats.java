package com.hp.mwlabs.j2ee.resource.connector.pool;

/**
 ** A class to collect and aggregate statistics on the pool.
 */
final class PoolStats 
{
    /**
     * How many requests have been made.
     */
    long requestCount;

    /**
     * How many requests have succeeded.
     */
    long goodRequestCount;

    /**
     * Aggregate time for all successful requests.
     */
    long totalServiceTime;

    /**
     * How long to alloc an adapter.
     * Total alloc / Total allocs will yield avg.
     */
    long adapterAllocTime;

    /**
     * Number of alloc's. Used to generate avg.
     */
    long adapterAllocCount;

    /**
     * How big has the pool grown.
     */
    long largestPoolSize;

    /**
     * One lock per group of counters, so each total and its count are updated and read together
     * without the groups blocking one another.
     */
    private Object m_lpsLock = new Object();
    private Object m_rcLock = new Object();
    private Object m_allocLock = new Object();
    
    /**
     * Note that another request is being serviced.
     */
    void requestStarted () 
    {
        // Counted without synchronization.
        requestCount++;
    }

    /**
     * The request has been completed. Update the time.
     * @param deltaTime Time taken.
     */
    void requestCompleted (long deltaTime) 
    {
        synchronized (m_rcLock) {
            goodRequestCount++;
            totalServiceTime += deltaTime;
        }
    }

    /**
     * Note that an adapter connection was just created.
     */
    void connectionCreated (long deltaTime) 
    {
        synchronized (m_allocLock) {
            adapterAllocCount++;
            adapterAllocTime += deltaTime;
        }
    }

    /**
     * Report the current pool size.
     */
    void reportPoolSize (long curSize) 
    {
        synchronized (m_lpsLock) {
            // Keeps the largest size ever reported; smaller reports never lower it.
            if (curSize > largestPoolSize) {
                largestPoolSize = curSize;
            }
        }
    }

    /**
     ** The average time to alloc a new connection.
     */
    float averageAllocTime () 
    {
        float ret;

        synchronized (m_allocLock) {
            try {
                // Read under the same lock as connectionCreated, so the time and the count cover
                // the same allocations. Float division by zero does not throw, so the count is
                // checked first.
                ret = (adapterAllocCount == 0) ? (float)-1.0
                    : (float)adapterAllocTime / (float)adapterAllocCount;
            }
            catch (Throwable t) {
                // Nothing to report in case of exception.
                ret = (float)-1.0;
            }
        }
        return ret;
    }

    /**
     ** The average time for serviced requests.
     */
    float averageServiceTime () 
    {
        float ret;

        synchronized (m_rcLock) {
            try {
                // Read under the same lock as requestCompleted, so the total and the count cover
                // the same requests. As above, the count is checked first.
                ret = (goodRequestCount == 0) ? (float)-1.0
                    : (float)totalServiceTime / (float)goodRequestCount;
            }
            catch (Throwable t) {
                // Nothing to report in case of exception.
                ret = (float)-1.0;
            }
        }
        return ret;
    }

}
