// Stand-in for the Oracle server, which cannot be had here: a JDBC driver for jdbc:oracle-standin:NAME
// that opens H2 in memory in Oracle mode, creates the schema and seed of sql/ the first time, and
// rewrites the Oracle forms H2 lacks, as the project's code writes them: (+) outer joins, START WITH /
// CONNECT BY PRIOR (with LEVEL and ORDER SIBLINGS BY), ROWID and SYSDATE-column.
package standin.oracle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleStandinDriver implements Driver {
	private static final String PREFIX = "jdbc:oracle-standin:";
	private static final Pattern JOIN = Pattern.compile("(\\w+)\\.(\\w+)(\\s*\\(\\+\\))?\\s*=\\s*(\\w+)\\.(\\w+)(\\s*\\(\\+\\))?");
	private static final Pattern FROM_WHERE = Pattern.compile("(?is)\\bFROM\\s+(.*?)\\s+WHERE\\s+(.*)$");
	private static final Pattern CONNECT_BY = Pattern.compile("(?is)^\\s*SELECT\\s+(.*?)\\s+FROM\\s+(\\w+)\\s*(?:WHERE\\s+(.*?))?\\s+START\\s+WITH\\s+(.*?)"
		+ "\\s+CONNECT\\s+BY\\s+PRIOR\\s+(\\w+)\\s*=\\s*(\\w+)(?:\\s+ORDER\\s+SIBLINGS\\s+BY\\s+(\\w+))?\\s*$");

	static {
		try {
			DriverManager.registerDriver(new OracleStandinDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String strUrl, Properties info) throws SQLException {
		if (!acceptsURL(strUrl))
			return null;
		// The database is in-memory H2, kept for the JVM's lifetime by DB_CLOSE_DELAY=-1, so
		// unlike an Oracle server nothing survives a restart and schema.sql and data.sql load
		// again.
		Connection cn = new org.h2.Driver().connect("jdbc:h2:mem:" + strUrl.substring(PREFIX.length())
			+ ";MODE=Oracle;DB_CLOSE_DELAY=-1;DEFAULT_NULL_ORDERING=HIGH;NON_KEYWORDS=VALUE", info);
		synchronized (OracleStandinDriver.class) {
			try (Statement stmt = cn.createStatement()) {
				ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA='PUBLIC'");
				rs.next();
				if (rs.getInt(1) == 0) {
					stmt.execute("RUNSCRIPT FROM 'classpath:/sql/schema.sql'");
					stmt.execute("RUNSCRIPT FROM 'classpath:/sql/data.sql'");
				}
			}
		}
		return (Connection) wrap(cn, cn, Connection.class);
	}

	// Passes every call on, rewriting the SQL handed to prepare*/execute*/addBatch and wrapping the statements made
	private static Object wrap(Object obj, Connection cn, Class<?> cls) {
		return Proxy.newProxyInstance(OracleStandinDriver.class.getClassLoader(), new Class<?>[] {cls}, (proxy, method, args) -> {
			String strName = method.getName();
			if (args != null && args.length > 0 && args[0] instanceof String
				&& (strName.startsWith("prepare") || strName.startsWith("execute") || strName.equals("addBatch")))
				args[0] = rewrite((String) args[0], cn);
			try {
				Object objReturn = method.invoke(obj, args);
				return strName.equals("createStatement") ? wrap(objReturn, cn, Statement.class) : objReturn;
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}

	static String rewrite(String strSQL, Connection cn) throws SQLException {
		if (strSQL.contains("(+)"))
			strSQL = rewriteOuterJoin(strSQL);
		Matcher m = CONNECT_BY.matcher(strSQL);
		if (m.matches())
			strSQL = rewriteConnectBy(m, cn);
		// H2's _ROWID_ is a numeric row key, unlike Oracle's ROWID, which is a character value.
		strSQL = strSQL.replaceAll("(?i)\\bROWID\\b", "_ROWID_");
		return strSQL.replaceAll("(?i)\\bSYSDATE\\s*-\\s*([A-Za-z_][\\w.]*)", "(DATEDIFF('SECOND',$1,SYSDATE)/86400.0)");
	}

	// FROM A a, B b WHERE a.x = b.y(+) AND ... -> FROM A a LEFT JOIN B b ON a.x = b.y WHERE ...
	private static String rewriteOuterJoin(String strSQL) {
		Matcher mFrom = FROM_WHERE.matcher(strSQL);
		if (!mFrom.find())
			return strSQL;
		Map<String, String> mpTable = new LinkedHashMap<>();
		for (String strItem : mFrom.group(1).split(",")) {
			String[] strPart = strItem.trim().split("\\s+");
			mpTable.put(strPart[strPart.length - 1].toUpperCase(), strItem.trim());
		}
		String strWhere = mFrom.group(2);
		String strJoin = "";
		Matcher m = JOIN.matcher(mFrom.group(2));
		while (m.find()) {
			if (m.group(3) == null && m.group(6) == null)
				continue;
			String strOuter = (m.group(3) != null ? m.group(1) : m.group(4)).toUpperCase();
			strJoin += " LEFT JOIN " + mpTable.remove(strOuter) + " ON " + m.group(1) + "." + m.group(2) + " = " + m.group(4) + "." + m.group(5);
			String strCondition = Pattern.quote(m.group());
			String strRest = strWhere.replaceFirst("(?i)\\s+AND\\s+" + strCondition, "");
			strWhere = strRest.equals(strWhere) ? strWhere.replaceFirst("(?i)" + strCondition + "\\s+AND\\s+", "") : strRest;
		}
		return strSQL.substring(0, mFrom.start()) + "FROM " + String.join(", ", mpTable.values()) + strJoin + " WHERE " + strWhere;
	}

	// The hierarchy as a recursive query over all the table's columns, ordered by a path of sibling keys
	private static String rewriteConnectBy(Matcher m, Connection cn) throws SQLException {
		String strTable = m.group(2);
		String strColumns = "";
		try (Statement stmt = cn.createStatement()) {
			ResultSetMetaData md = stmt.executeQuery("SELECT * FROM " + strTable + " WHERE 1=0").getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++)
				strColumns += md.getColumnName(i) + ",";
		}
		String strKey = "LPAD(NVL(T." + (m.group(7) == null ? m.group(5) : m.group(7)) + ",0),20,'0')||LPAD(T." + m.group(5) + ",20,'0')";
		String strSQL = "WITH RECURSIVE H_(" + strColumns + "LEVEL_,PATH_) AS ("
			+ "SELECT T.*,1,CAST(" + strKey + " AS VARCHAR(4000)) FROM " + strTable + " T WHERE " + m.group(4)
			+ " UNION ALL SELECT T.*,H_.LEVEL_+1,H_.PATH_||" + strKey + " FROM " + strTable + " T JOIN H_ ON T." + m.group(6) + "=H_." + m.group(5)
			+ ") SELECT " + m.group(1) + " FROM H_" + (m.group(3) == null ? "" : " WHERE " + m.group(3)) + " ORDER BY PATH_";
		return strSQL.replaceAll("(?i)\\bLEVEL\\b", "LEVEL_");
	}

	public boolean acceptsURL(String strUrl) {
		return strUrl != null && strUrl.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String strUrl, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
