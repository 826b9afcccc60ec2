package com.hp.mw.resource.pool;

/**
 * an enum-like class to describe how the pool is partitioned.
 */
public class PoolPartitionStrategy {
    /**
     * constant for a single pool for each resource type
     */
    public static final String PARTITION_BYTYPE   = "byResType";

    /**
     * constant for a single pool per resource instance
     */
    public static final String PARTITION_BYRESDEF = "byResDef";

    /**
     * The private constructor allows only these two instances, so strategies can be compared by
     * identity.
     */
    public static final PoolPartitionStrategy PartitionByType = new PoolPartitionStrategy(PARTITION_BYTYPE);
    public static final PoolPartitionStrategy PartitionByResDef = new PoolPartitionStrategy(PARTITION_BYRESDEF);

    /**
     * Matching is exact and case-sensitive: "byResType" gives PartitionByType, while "ByResType",
     * an unknown name or null gives null.
     */
    public static final PoolPartitionStrategy getByName(String name) {
        PoolPartitionStrategy ret = null;

        if (name != null) {
            if (name.equals(PartitionByType.toString())) {
                ret = PartitionByType;
            } else if (name.equals(PartitionByResDef.toString())) {
                ret = PartitionByResDef;
            }
        }

        return ret;
    }

    private String m_strategyName;

    private PoolPartitionStrategy(String strategyType) {
        m_strategyName = strategyType;
    }

    /**
     * Returns the name that getByName matches against.
     */
    public String toString() {
        return m_strategyName;
    }
}
