/*
 * A Realm that accepts a DataSourceFactory for looking up DataSources by name.
 */
package com.hp.mw.security;

public interface ExtendedRealm extends Realm {
	void setDataSourceFactory(DataSourceFactory factory);
}
