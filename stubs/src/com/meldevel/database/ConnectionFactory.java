// Stand-in for the meldevel framework (not available here), written from its callers in this project.
package com.meldevel.database;

import java.sql.Connection;

import org.apache.commons.dbcp2.BasicDataSource;

public class ConnectionFactory {
	private BasicDataSource mds = new BasicDataSource();

	public ConnectionFactory(String strDriver, String strUrl, String strUserName, String strPassword, int iPoolSize) {
		mds.setDriverClassName(strDriver);
		mds.setUrl(strUrl);
		mds.setUsername(strUserName);
		mds.setPassword(strPassword);
		mds.setMaxTotal(iPoolSize);
	}

	public Connection getConnection() throws Exception {
		return mds.getConnection();
	}
}
