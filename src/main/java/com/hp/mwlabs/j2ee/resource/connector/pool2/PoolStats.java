/*
 * Running statistics for a connector pool: request starts and completions with their summed
 * service time, adapter connection creations with their summed allocation time, and the largest
 * pool size reported. Each group has its own lock, so updates to different groups don't block each
 * other. The averages read under the same lock as their counters and return -1 when nothing has
 * been counted.
 */
package com.hp.mwlabs.j2ee.resource.connector.pool2;

final class PoolStats {
    long requestCount;
    long goodRequestCount;
    long totalServiceTime;
    long adapterAllocTime;
    long adapterAllocCount;
    long largestPoolSize;

    private Object m_lpsLock = new Object();
    private Object m_rcLock = new Object();
    private Object m_allocLock = new Object();

    void requestStarted() {
        synchronized(m_rcLock) {
            requestCount++;
        }
    }

    void requestCompleted(long serviceTime) {
        synchronized(m_rcLock) {
            goodRequestCount++;
            totalServiceTime += serviceTime;
        }
    }

    void connectionCreated(long allocTime) {
        synchronized(m_allocLock) {
            adapterAllocCount++;
            adapterAllocTime += allocTime;
        }
    }

    void reportPoolSize(long curSize) {
        synchronized(m_lpsLock) {
            if (curSize > largestPoolSize) {
                largestPoolSize = curSize;
            }
        }
    }

    float averageAllocTime() {
        float ret;
        synchronized(m_allocLock) {
            try {
                // float division by zero does not throw, so check the count first
                ret = adapterAllocCount == 0 ? -1.0F : (float)adapterAllocTime / adapterAllocCount;
            } catch (Throwable t) {
                ret = -1.0F;
            }
        }
        return ret;
    }

    float averageServiceTime() {
        float ret;
        synchronized(m_rcLock) {
            try {
                // Example: completed requests of 30 and 50 give 80/2 = 40.0. The divisor is
                // goodRequestCount rather than requestCount, so requests that started but never
                // completed don't lower the average.
                ret = goodRequestCount == 0 ? -1.0F : (float)totalServiceTime / goodRequestCount;
            } catch (Throwable t) {
                ret = -1.0F;
            }
        }
        return ret;
    }
}
