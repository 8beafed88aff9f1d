package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Stand-in for the Oracle database. A JDBC driver for URLs "jdbc:standin:NAME" that hands every
 * statement to the in-memory H2 database NAME in Oracle mode, except the two forms H2 does not run:
 * "CREATE TYPE name AS VARRAY(n) OF ...", remembered for that database, and the anonymous blocks
 * that the batch-writing mechanisms send, which StandInStatement runs itself.
 */
public class StandInDriver implements Driver {
	public static final String PREFIX = "jdbc:standin:";

	/** The VARRAY types created in each database, by name, with their bounds. */
	static final Map<String, Map<String, Integer>> types = new ConcurrentHashMap<String, Map<String, Integer>>();

	static {
		try {
			DriverManager.registerDriver(new StandInDriver());
		} catch (SQLException exception) {
			throw new ExceptionInInitializerError(exception);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String name = url.substring(PREFIX.length());
		try {
			Class.forName("org.h2.Driver");
		} catch (ClassNotFoundException exception) {
			throw new SQLException(exception);
		}
		final Connection connection = DriverManager.getConnection("jdbc:h2:mem:" + name + ";MODE=Oracle;DB_CLOSE_DELAY=-1", info);
		// A VARRAY type is held here by database name and never dropped; Oracle keeps it as a
		// schema object that DROP TYPE removes.
		final Map<String, Integer> databaseTypes = types.computeIfAbsent(name, key -> new ConcurrentHashMap<String, Integer>());
		return (Connection)Proxy.newProxyInstance(StandInDriver.class.getClassLoader(), new Class[] {Connection.class}, (proxy, method, args) -> {
			// A type or a block is not shown to H2; its statement is kept by the stand-in alone.
			if (method.getName().startsWith("prepare") && StandInStatement.isOwn((String)args[0])) {
				return StandInStatement.create(method.getReturnType(), null, (String)args[0], connection, databaseTypes);
			}
			Object result = invoke(connection, method, args);
			if (result instanceof Statement && method.getName().equals("createStatement")) {
				return StandInStatement.create(Statement.class, (Statement)result, null, connection, databaseTypes);
			}
			return result;
		});
	}

	static Object invoke(Object target, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException exception) {
			throw exception.getCause();
		}
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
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

	public Logger getParentLogger() {
		return Logger.getGlobal();
	}
}
