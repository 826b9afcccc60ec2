package com.hp.mwlabs.j2ee.resource.connector.pool2;

import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.resource.pool2.PoolManagerConfig;
import com.hp.mwlabs.j2ee.resource.connector.ConnectorLog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This is the base PoolManagerConfig class that is used to configure pool managers.
 */

public class BasicPoolManagerConfig implements PoolManagerConfig
{
	// Class strings for use in debugging
	public static String CLASS = BasicPoolManager.class.getName();
    /**
     * CLASS names BasicPoolManager, so this logger is the pool manager's logger.
     */
    private Logger m_logger = ConnectorLog.getLogger(CLASS);

    /**
     * Kept when the document gives no usable value.
     */
    private int m_defaultMaxPoolSize = Constants.DEFAULT_MAX_POOL_VALUE;

    /**
     * Default Constructor for the BasicPoolManagerConfig.
     */
	public BasicPoolManagerConfig()
	{
	}

	/**
	 * Constructor for loading PoolManagerConfig from a DOM Document
	 * @param Document for the configuration.
	 */
	public BasicPoolManagerConfig(Document configuration)
	{
		Element poolProps = null;
		int len = 0;
		int listLen = 0;

		// The search covers every descendant element of that name. Only the first match is read;
		// any extra ones are logged and ignored.
		NodeList poolPropList = configuration.getElementsByTagName("pool-properties");
		len = poolPropList.getLength();
		if (len <= 0)
		{
			m_logger.debug("NO_POOL_PROP_FOUND");
		}
		else if (len >= 1)
		{
			if(len > 1) m_logger.debug("MORE_THAN_SET_FOUND");

			poolProps = (Element) poolPropList.item(0);
			NodeList defaultMaxPoolSizeList = poolProps.getElementsByTagName("default-max-pool-size");

			listLen = defaultMaxPoolSizeList.getLength();
			if (listLen <= 0)
			{
				m_logger.debug("NO_DEFAULT_MAX_POOL_SIZE");
			}
			else if (listLen >= 1)
			{
				if(listLen > 1) m_logger.debug("MORE_THAN_ONE_MAX_POOL_SIZE");
				Element defaultMaxPoolSize = (Element)defaultMaxPoolSizeList.item(0);

				// Look for value
				String value = defaultMaxPoolSize.getAttribute("value");
				try
				{
					// A missing or non-numeric attribute makes parseInt throw, which keeps the default.
					// Zero and negative numbers are accepted unchanged.
					m_defaultMaxPoolSize = Integer.parseInt(value);
				}
				catch (NumberFormatException nfe)
				{
					// This will use default value
					m_logger.debug("DEFAULT_MAX_POOL_SIZE_BAD_NUM_FORMAT");
				}
			}
		}
	}

	/**
	* Returns the default maximum pool size as an int.
	*/
	public int getDefaultMaxPoolSize()
	{
		return m_defaultMaxPoolSize;
	}

}
