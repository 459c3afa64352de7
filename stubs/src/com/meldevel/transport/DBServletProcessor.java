// Stand-in for the meldevel framework (not available here), written from its callers in this project.
package com.meldevel.transport;

import com.meldevel.database.Database;
import com.meldevel.util.AuthenticateInterface;
import com.meldevel.util.LogInterface;

import java.sql.Connection;

// A bean called by ServletServer: the request in, the response out, a pooled connection while it works
public abstract class DBServletProcessor {
	public ServletServer server;
	protected Packet request;
	protected Packet response;
	protected Connection mcnMain;
	protected AuthenticateInterface authenticator;
	protected LogInterface log;

	public abstract void open() throws Exception;

	public void open(boolean bAutoCommit) throws Exception {
		open();
		mcnMain.setAutoCommit(bAutoCommit);
	}

	// Returns the connection to the pool, which rolls back what was left uncommitted
	public void close() {
		Database.closeObject(mcnMain);
		mcnMain = null;
	}

	public void setRequest(Packet pk) {
		request = pk;
		loadParameter();
	}

	public Packet getResponse() {
		storeParameter();
		return response;
	}

	protected void loadParameter() {
	}

	protected void storeParameter() {
	}
}
