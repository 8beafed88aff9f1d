package oracle.sql;

import java.sql.Connection;

/**
 * Stand-in for the Oracle JDBC driver's array descriptor: it keeps the name of the collection type
 * it was created for, which the database stand-in checks against the types it was asked to create.
 */
public class ArrayDescriptor {
	public final String typeName;

	protected ArrayDescriptor(String typeName) {
		this.typeName = typeName;
	}

	/**
	 * No lookup: any name gives a descriptor here, where the driver's fails for a type the
	 * database lacks.
	 */
	public static ArrayDescriptor createDescriptor(String typeName, Connection connection) {
		return new ArrayDescriptor(typeName);
	}
}
