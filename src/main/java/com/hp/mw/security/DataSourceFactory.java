package com.hp.mw.security;

import javax.sql.DataSource;

/**
 * Provides DataSources looked up by name.
 */
public interface DataSourceFactory {
	/** Retrieve dataSource. 
	 */
	DataSource getDataSource(String datasourceName);

	/**
	 * Clears the factory. If you clear it and do not use it again
	 * it is no longer valid.
	 */
	void clear();
}
