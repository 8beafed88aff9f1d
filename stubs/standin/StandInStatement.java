package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sql.ARRAY;

/**
 * Part of the stand-in for the Oracle database (see StandInDriver). A statement that creates VARRAY
 * types and runs the anonymous blocks that the batch-writing mechanisms write, in those forms and no
 * other: "DECLARE" with counters ("EL_COUNTER NUMBER := 0") and arrays bound to markers
 * ("A JPA_LONG_ARRAY := ?"), then "BEGIN", plain statements run on H2 with their own markers,
 * "FORALL i IN A.first .. A.last statement" run once per element with each "A(i)" taking it,
 * "X := X + SQL%ROWCOUNT", "? := X" as an OUT parameter, and "END;". Anything else goes to the H2
 * statement it wraps.
 */
class StandInStatement implements InvocationHandler {
	static final Pattern TYPE = Pattern.compile("CREATE TYPE (\\w+) AS VARRAY\\((\\d+)\\) OF .*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	static final Pattern DECLARE = Pattern.compile("(\\w+) (\\w+) := (\\?|\\d+)");
	static final Pattern COUNT = Pattern.compile("(\\w+) := \\1 \\+ SQL%ROWCOUNT");
	static final Pattern RETURN = Pattern.compile("\\? := (\\w+)");
	static final Pattern FORALL = Pattern.compile("FORALL i IN (\\w+)\\.first \\.\\. \\1\\.last (.*)", Pattern.DOTALL);
	static final Pattern ELEMENT = Pattern.compile("(\\w+)\\(i\\)");

	final Statement delegate;
	final String sql;
	final Connection connection;
	final Map<String, Integer> types;
	/** Values bound to the markers, by index. */
	final Map<Integer, Object> values = new HashMap<Integer, Object>();
	/** OUT parameter values of the last run, by index. */
	final Map<Integer, Integer> outValues = new HashMap<Integer, Integer>();

	StandInStatement(Statement delegate, String sql, Connection connection, Map<String, Integer> types) {
		this.delegate = delegate;
		this.sql = sql;
		this.connection = connection;
		this.types = types;
	}

	static boolean isOwn(String sql) {
		return sql.startsWith("BEGIN ") || sql.startsWith("DECLARE ") || TYPE.matcher(sql).matches();
	}

	static Object create(Class<?> type, Statement delegate, String sql, Connection connection, Map<String, Integer> types) {
		return Proxy.newProxyInstance(StandInStatement.class.getClassLoader(), new Class[] {type}, new StandInStatement(delegate, sql, connection, types));
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String name = method.getName();
		String text = (args != null && args.length > 0 && args[0] instanceof String) ? (String)args[0] : this.sql;
		if (name.startsWith("execute") && text != null && isOwn(text)) {
			int rows = run(text);
			return name.equals("execute") ? (Object)Boolean.FALSE : (Object)Integer.valueOf(rows);
		}
		if (this.delegate != null) {
			return StandInDriver.invoke(this.delegate, method, args);
		}
		if (name.startsWith("set") && args.length >= 2 && args[0] instanceof Integer) {
			this.values.put((Integer)args[0], name.equals("setNull") ? null : args[1]);
		} else if (name.equals("getInt")) {
			// The OUT value is given whether or not the parameter was registered; the Oracle
			// driver refuses an unregistered one.
			return this.outValues.get(args[0]);
		} else if (name.equals("clearParameters")) {
			this.values.clear();
		}
		return method.getReturnType() == boolean.class ? (Object)Boolean.FALSE : method.getReturnType() == int.class ? (Object)Integer.valueOf(0) : null;
	}

	/**
	 * Creates a type, or runs a block and returns the rows that its statements changed.
	 */
	int run(String text) throws SQLException {
		Matcher matcher = TYPE.matcher(text);
		if (matcher.matches()) {
			if (this.types.putIfAbsent(matcher.group(1).toUpperCase(), Integer.valueOf(matcher.group(2))) != null) {
				throw new SQLException("name is already used by an existing object: " + matcher.group(1));
			}
			return 0;
		}
		Map<String, Integer> counters = new HashMap<String, Integer>();
		Map<String, Object[]> arrays = new HashMap<String, Object[]>();
		int marker = 1;
		int rows = 0;
		int total = 0;
		for (String part : split(text)) {
			part = part.replaceFirst("^(DECLARE|BEGIN) ", "");
			int count = markers(part);
			if ((matcher = DECLARE.matcher(part)).matches()) {
				if (matcher.group(3).equals("?")) {
					ARRAY array = (ARRAY)this.values.get(marker);
					// Declared type names are matched case-sensitively against the upper-cased
					// created ones, unlike Oracle, where unquoted names match in any case.
					Integer bound = this.types.get(matcher.group(2));
					if (bound == null || !matcher.group(2).equals(array.descriptor.typeName)) {
						throw new SQLException("type was never created or does not match: " + matcher.group(2));
					}
					if (array.elements.length > bound) {
						throw new SQLException(array.elements.length + " elements are more than the bound of " + matcher.group(2));
					}
					arrays.put(matcher.group(1), array.elements);
				} else {
					counters.put(matcher.group(1), Integer.valueOf(matcher.group(3)));
				}
			} else if ((matcher = COUNT.matcher(part)).matches()) {
				counters.put(matcher.group(1), counters.get(matcher.group(1)) + rows);
			} else if ((matcher = RETURN.matcher(part)).matches()) {
				this.outValues.put(marker, counters.get(matcher.group(1)));
			} else if ((matcher = FORALL.matcher(part)).matches()) {
				List<String> names = new ArrayList<String>();
				Matcher element = ELEMENT.matcher(matcher.group(2));
				while (element.find()) {
					names.add(element.group(1));
				}
				String statement = element.replaceAll("?");
				rows = 0;
				for (int index = 0; index < arrays.get(matcher.group(1)).length; index++) {
					List<Object> row = new ArrayList<Object>();
					for (String array : names) {
						row.add(arrays.get(array)[index]);
					}
					rows += execute(statement, row);
				}
				total += rows;
			} else if (!part.equals("END")) {
				List<Object> row = new ArrayList<Object>();
				for (int index = 0; index < count; index++) {
					row.add(this.values.get(marker + index));
				}
				rows = execute(part, row);
				total += rows;
			}
			marker += count;
		}
		return total;
	}

	int execute(String statementText, List<Object> row) throws SQLException {
		PreparedStatement statement = this.connection.prepareStatement(statementText);
		try {
			for (int index = 0; index < row.size(); index++) {
				statement.setObject(index + 1, row.get(index));
			}
			return statement.executeUpdate();
		} finally {
			statement.close();
		}
	}

	/**
	 * The text's statements, split at each semicolon outside quotes.
	 */
	static List<String> split(String text) {
		List<String> parts = new ArrayList<String>();
		boolean quoted = false;
		int start = 0;
		for (int index = 0; index < text.length(); index++) {
			if (text.charAt(index) == '\'') {
				quoted = !quoted;
			} else if (text.charAt(index) == ';' && !quoted) {
				parts.add(text.substring(start, index).trim());
				start = index + 1;
			}
		}
		return parts;
	}

	/**
	 * The number of markers outside quotes.
	 */
	static int markers(String part) {
		int count = 0;
		boolean quoted = false;
		for (char character : part.toCharArray()) {
			if (character == '\'') {
				quoted = !quoted;
			} else if (character == '?' && !quoted) {
				count++;
			}
		}
		return count;
	}
}
