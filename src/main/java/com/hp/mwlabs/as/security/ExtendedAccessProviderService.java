/*
 * Extends the access provider service so realms can look up DataSources: the factory built from
 * the service context is passed to each ExtendedRealm before the base realm initialization runs,
 * and the same factory is cleared when the service stops.
 */
package com.hp.mwlabs.as.security;

import com.hp.mw.csf.ServiceContext;
import com.hp.mw.csf.ServiceException;
import com.hp.mw.csf.Stoppable;
import com.hp.mw.security.DataSourceFactory;
import com.hp.mw.security.ExtendedRealm;
import com.hp.mw.security.Realm;
import com.hp.mwlabs.security.DataSourceFactoryImpl;

public class ExtendedAccessProviderService extends AccessProviderService
	implements Stoppable
{

	protected DataSourceFactory m_dataSourceFactory;

	public void setServiceContext(ServiceContext context) {
		super.setServiceContext(context);
		m_dataSourceFactory = new DataSourceFactoryImpl(context);
	}

	protected void initializeRealm(Realm realm) {
		// Realms of other types get no factory but still go through the base initialization.
		if (realm instanceof ExtendedRealm) {
			((ExtendedRealm) realm).setDataSourceFactory(m_dataSourceFactory);
		}

		super.initializeRealm(realm);
	}

	public void stopService() throws ServiceException {
		m_dataSourceFactory.clear();
	}

}
