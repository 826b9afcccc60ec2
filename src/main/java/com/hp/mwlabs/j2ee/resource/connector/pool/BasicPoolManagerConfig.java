/*
 * Reads pool defaults from a DOM document: it uses the first pool-properties element, inside it
 * the first default-max-pool-size and the first pool-partition-strategy element, and reads each
 * one's value attribute. Missing, repeated or unusable entries are logged at debug level and leave
 * the Constants defaults in place. All values are fixed at construction, and the getters only
 * return them.
 */
package com.hp.mwlabs.j2ee.resource.connector.pool;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.resource.pool.PoolManagerConfig;
import com.hp.mw.resource.pool.PoolPartitionStrategy;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BasicPoolManagerConfig implements PoolManagerConfig {

    public static String CLASS = BasicPoolManager.class.getName();
	private Logger m_logger;
	private int m_defaultMaxPoolSize;
	private PoolPartitionStrategy m_partitionStrategy;

	/**
	 * Keeps the Constants defaults for both the size and the strategy.
	 */
	public BasicPoolManagerConfig() {
		m_logger = LogChannelFactory.getChannel().getLogger();
		m_defaultMaxPoolSize = Constants.DEFAULT_MAX_POOL_VALUE;
		m_partitionStrategy = Constants.DEFAULT_PARTITON_STRATEGY;
	}

	public BasicPoolManagerConfig(Document configuration) {
		m_logger = LogChannelFactory.getChannel().getLogger();
		m_defaultMaxPoolSize = Constants.DEFAULT_MAX_POOL_VALUE;
		m_partitionStrategy = Constants.DEFAULT_PARTITON_STRATEGY;
		NodeList poolPropList = configuration
				.getElementsByTagName("pool-properties");
		int poolPropListLen = poolPropList.getLength();
		if (poolPropListLen <= 0)
			m_logger.debug("NO_POOL_PROP_FOUND");
		else if (poolPropListLen >= 1) {
			if (poolPropListLen > 1)
				m_logger.debug("MORE_THAN_SET_FOUND");
			// Only the first match is used. getElementsByTagName searches all descendants, so an
			// element nested deeper also counts.
			Element poolProps = (Element) poolPropList.item(0);
			NodeList defaultMaxPoolSizeList = poolProps
					.getElementsByTagName("default-max-pool-size");
			int defaultMaxPoolSizeListLen = defaultMaxPoolSizeList.getLength();
			String value;
			if (defaultMaxPoolSizeListLen <= 0)
				m_logger.debug("NO_DEFAULT_MAX_POOL_SIZE");
			else if (defaultMaxPoolSizeListLen >= 1) {
				if (defaultMaxPoolSizeListLen > 1)
					m_logger.debug("MORE_THAN_ONE_MAX_POOL_SIZE");
				Element defaultMaxPoolSize = (Element) defaultMaxPoolSizeList
						.item(0);
				// The attribute text must parse as an int, so "25" gives 25. A missing or
				// non-numeric value fails parsing and keeps the default, while zero or a negative
				// number is accepted as is.
				value = defaultMaxPoolSize.getAttribute("value");
				try {
					m_defaultMaxPoolSize = Integer.parseInt(value);
				} catch (NumberFormatException nfe) {
					m_logger.debug("DEFAULT_MAX_POOL_SIZE_BAD_NUM_FORMAT");
				}
			}
			NodeList poolPartitionStrategyList = poolProps
					.getElementsByTagName("pool-partition-strategy");
			int poolPartitionStrategyListLen = poolPartitionStrategyList
					.getLength();
			if (poolPartitionStrategyListLen <= 0)
				m_logger.debug("NO_POOL_PART_STRAT");
			else if (poolPartitionStrategyListLen >= 1) {
				if (poolPartitionStrategyListLen > 1)
					m_logger.debug("MORE_THAN_ONE_POOL_PART_STRAT");
				Element poolPartitionStrategy = (Element) poolPartitionStrategyList
						.item(0);
				value = poolPartitionStrategy.getAttribute("value");
				// Matching is exact and case-sensitive; any other text keeps the default strategy.
				if (value.equals("byResType"))
					m_partitionStrategy = PoolPartitionStrategy.PartitionByType;
				else if (value.equals("byResDef"))
					m_partitionStrategy = PoolPartitionStrategy.PartitionByResDef;
				else
					m_logger.debug("POOL_PART_STRAT_NOT_VALID");
			}
		}
	}

	public int getDefaultMaxPoolSize() {
		return m_defaultMaxPoolSize;
	}

	public PoolPartitionStrategy getPoolPartitionStrategy() {
		return m_partitionStrategy;
	}
}
