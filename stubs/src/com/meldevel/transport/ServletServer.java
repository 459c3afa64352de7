// Stand-in for the meldevel framework (not available here), written from its callers in this project.
package com.meldevel.transport;

import com.meldevel.util.AppException;
import com.meldevel.util.AuthenticatorFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

// Takes a serialized Packet, runs the named function of the named bean in the caller's session and
// answers with the bean's response (the return value under RETURN) or the exception under EXCEPTION.
// An instance made per call is the "server" a bean sees: the session and the logged in user.
public class ServletServer extends HttpServlet {
	public static final Processor processor = new Processor();
	private static AuthenticatorFactory mAuthenticatorFactory;

	public HttpSession session;
	public HttpServletRequest httpRequest;
	public String sessionUserID;
	public String sessionUserName;

	public static class Processor {
		private Class mclsDefaultBean;

		public void setDefaultBeanClass(Class clsDefaultBean) {
			mclsDefaultBean = clsDefaultBean;
		}

		// A class that does not exist is served by the default bean class, keyed by that name
		public DBServletProcessor createBean(String strClassName) throws Exception {
			try {
				return Class.forName(strClassName).asSubclass(DBServletProcessor.class).getConstructor().newInstance();
			} catch (ClassNotFoundException e) {
				return (DBServletProcessor) mclsDefaultBean.getConstructor(String.class).newInstance(strClassName);
			}
		}
	}

	public void init() throws ServletException {
		try {
			// Creating the first authenticator runs the application's static setup
			mAuthenticatorFactory = (AuthenticatorFactory) Class.forName(getInitParameter("AuthenticatorFactory")).getConstructor().newInstance();
			mAuthenticatorFactory.createAuthenticator();
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Packet pkResponse;
		try {
			pkResponse = process((Packet) new ObjectInputStream(req.getInputStream()).readObject(), req);
		} catch (Exception e) {
			Throwable ex = e instanceof InvocationTargetException ? e.getCause() : e;
			pkResponse = TransportFactory.createPacket();
			pkResponse.getData().put("EXCEPTION", ex);
		}
		resp.setContentType("application/octet-stream");
		ObjectOutputStream out = new ObjectOutputStream(resp.getOutputStream());
		out.writeObject(pkResponse);
		out.flush();
	}

	private Packet process(Packet pkRequest, HttpServletRequest req) throws Exception {
		ServletServer server = new ServletServer();
		server.httpRequest = req;
		server.session = req.getSession(true);
		server.sessionUserID = (String) server.session.getAttribute("sessionUserID");
		server.sessionUserName = (String) server.session.getAttribute("sessionUserName");
		if (server.sessionUserID == null && !"login".equals(pkRequest.getFunctionName()))
			throw new AppException("MELDEVEL-00003");
		DBServletProcessor bean = processor.createBean(pkRequest.getClassName());
		if (bean.authenticator == null)
			bean.authenticator = mAuthenticatorFactory.createAuthenticator();
		bean.server = server;
		bean.setRequest(pkRequest);
		Object objReturn = bean.getClass().getMethod(pkRequest.getFunctionName()).invoke(bean);
		Packet pkResponse = bean.getResponse();
		pkResponse.getData().put("RETURN", objReturn);
		return pkResponse;
	}
}
