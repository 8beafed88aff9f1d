package oracle.sql;

import java.sql.Connection;

/**
 * Stand-in for the Oracle JDBC driver's array value: it keeps its descriptor and elements, which
 * the database stand-in reads when the array is bound to a block's collection variable.
 */
public class ARRAY {
	public final ArrayDescriptor descriptor;
	public final Object[] elements;

	public ARRAY(ArrayDescriptor descriptor, Connection connection, Object[] elements) {
		this.descriptor = descriptor;
		this.elements = elements;
	}
}
