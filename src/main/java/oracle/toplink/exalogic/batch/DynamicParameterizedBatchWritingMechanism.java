/*
 * Extends the hybrid batch writer so that runs of consecutive calls sharing one parameterized SQL
 * string become FORALL statements over Oracle VARRAY binds inside a single PL/SQL block, while
 * other calls stay plain statements in the same block. initialize creates the VARRAY types the
 * block declares. prepareBatchStatement first groups the pending calls into runs and per-position
 * value lists. It then writes the DECLARE section, FORALL statements and plain statements, and
 * finally binds one oracle.sql.ARRAY per declared variable, followed by the JDBC parameters of
 * calls outside runs. It reads and sets the parent's pending call list, optimistic-lock flag,
 * query timeout and parameter index.
 */
package oracle.toplink.exalogic.batch;

import java.io.StringWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

import org.eclipse.persistence.exceptions.DatabaseException;
import org.eclipse.persistence.internal.databaseaccess.DatabaseCall;
import org.eclipse.persistence.internal.databaseaccess.DatabasePlatform;
import org.eclipse.persistence.internal.helper.DatabaseField;
import org.eclipse.persistence.internal.sessions.AbstractSession;
import org.eclipse.persistence.sessions.SessionProfiler;

public class DynamicParameterizedBatchWritingMechanism extends DynamicParameterizedHybridBatchWritingMechanism {
	
	/**
	 * Hides the parent's field of the same name. The constructor copies it into batchThreshold, so
	 * only runs of at least 50 calls go to JDBC batching and shorter runs reach the FORALL block.
	 * The session property read by the parent's initialize can still replace it.
	 */
	public static int BATCH_THRESHOLD = 50;
	
	public DynamicParameterizedBatchWritingMechanism() {
		super();
		this.batchThreshold = BATCH_THRESHOLD;
	}
	
	@Override
	public void initialize(AbstractSession session) {
		super.initialize(session);
		initializeTypes(session);
	}
	
	/**
	 * Issues one CREATE TYPE per value class that prepareBatchStatement can map to an array name,
	 * each a VARRAY of at most 500 elements. Each failure is swallowed, so an existing type does
	 * not stop initialization; a type that is absent only surfaces when
	 * ArrayDescriptor.createDescriptor looks it up.
	 */
	public void initializeTypes(AbstractSession session) {
		// Create required types.
		try {
			session.executeNonSelectingSQL("CREATE TYPE JPA_INTEGER_ARRAY AS VARRAY(500) OF NUMBER");
		} catch (Exception ignore) {}
		try {
			session.executeNonSelectingSQL("CREATE TYPE JPA_LONG_ARRAY AS VARRAY(500) OF NUMBER");
		} catch (Exception ignore) {}
		try {
			session.executeNonSelectingSQL("CREATE TYPE JPA_DOUBLE_ARRAY AS VARRAY(500) OF NUMBER");
		} catch (Exception ignore) {}
		try {
			session.executeNonSelectingSQL("CREATE TYPE JPA_FLOAT_ARRAY AS VARRAY(500) OF NUMBER");
		} catch (Exception ignore) {}
		try {
			session.executeNonSelectingSQL("CREATE TYPE JPA_STRING_ARRAY AS VARRAY(500) OF VARCHAR2(4000)");
		} catch (Exception ignore) {}
		try {
			session.executeNonSelectingSQL("CREATE TYPE JPA_DATE_ARRAY AS VARRAY(500) OF DATE");
		} catch (Exception ignore) {}
		try {
			session.executeNonSelectingSQL("CREATE TYPE JPA_TIME_ARRAY AS VARRAY(500) OF DATE");
		} catch (Exception ignore) {}
		try {
			session.executeNonSelectingSQL("CREATE TYPE JPA_TIMESTAMP_ARRAY AS VARRAY(500) OF TIMESTAMP");
		} catch (Exception ignore) {}
		try {
			session.executeNonSelectingSQL("CREATE TYPE JPA_BIGDECIMAL_ARRAY AS VARRAY(500) OF NUMBER");
		} catch (Exception ignore) {}
	}	

	@Override
	protected PreparedStatement prepareBatchStatement(AbstractSession session) throws DatabaseException {
		PreparedStatement statement = null;
		StringWriter writer = new StringWriter();
		DatabasePlatform platform = session.getPlatform();
		// Parallel lists: entry k of the names, types and values describes one declared array
		// variable, in the order the variables are declared and later bound.
		List<String> forAllParameterNames = new ArrayList<String>();
		List<String> forAllParameterTypes = new ArrayList<String>();
		List<List> forAllParameterValues = new ArrayList<List>();
		// Calls outside any run, in queue order; their own JDBC parameters are bound after all
		// arrays.
		List<DatabaseCall> nonForAllCalls = new ArrayList<DatabaseCall>();
		Connection connection = this.databaseAccessor.getConnection();
		
		// Its far more efficient to only send JDBC parameters for values that vary.
		
		DatabaseCall previousCall = null;
		int forAllParameterIndex = 0;
		boolean forAll = false;
		int index;
		int size = this.calls.size();	
		// Example: the queue A(1), A(2), B, A(3), with A a one-parameter SQL, gives nonForAllCalls
		// [B, A(3)] and one array [1, 2]. A(3) follows B, so it starts no run and stays plain.
		for (index = 0; index < size; index++) {
			DatabaseCall call = this.calls.get(index);
			// First pass: a call with parameters whose SQL matches the previous call's starts or
			// extends a FORALL run, with one value list per parameter position.
			if ((previousCall != null) && call.hasParameters() && previousCall.getSQLString().equals(call.getSQLString())) {
				if (!forAll) {
					// Remove the previous call if forAll.
					nonForAllCalls.remove(nonForAllCalls.size() - 1);
				}
				int parametersSize = call.getParameters().size();
				for (int parameterIndex = 0; parameterIndex < parametersSize; parameterIndex++) {
					Object parameter = call.getParameters().get(parameterIndex);
					if (!forAll) {
						String type = null;
						// The array type comes from the value's class, so an Integer gives
						// JPA_INTEGER_ARRAY and, as the third variable declared, the name
						// JPA_INTEGER_ARRAY2. A DatabaseField parameter uses its field type and
						// contributes a null element.
						if (parameter instanceof DatabaseField) {
							type = "JPA_" + ((DatabaseField)parameter).getType().getSimpleName().toUpperCase() + "_ARRAY";
							parameter = null;
						} else {
							type = "JPA_" + parameter.getClass().getSimpleName().toUpperCase() + "_ARRAY";
						}
						forAllParameterNames.add(type + forAllParameterIndex++);
						forAllParameterTypes.add(type);
						
						List values = new ArrayList();
						values.add(parameter);
						parameter = previousCall.getParameters().get(parameterIndex);
						if (parameter instanceof DatabaseField) {
							parameter = null;
						}
						// The previous call's value goes first, so the array keeps queue order.
						values.add(0, parameter);
						forAllParameterValues.add(values);
					} else {
						if (parameter instanceof DatabaseField) {
							parameter = null;
						}
						// Later calls in a run append to the run's own arrays, which are the last
						// parametersSize lists. With three arrays declared and a two-parameter
						// run, positions 0 and 1 go to lists 1 and 2.
						forAllParameterValues.get(forAllParameterIndex - parametersSize + parameterIndex).add(parameter);
					}
				}
				forAll = true;
			} else {
				forAll = false;				
				nonForAllCalls.add(call);
			}
			previousCall = call;
		}
		
		if (this.usesOptimisticLocking) {
			writer.write(platform.getBatchRowCountDeclareString());
		}
		// The declarations are written before the batch begin string, so their ? markers precede
		// every statement's markers, matching the binding loop that sets the arrays before any
		// call's parameters.
		if (forAllParameterNames.size() > 0) {
			if (!this.usesOptimisticLocking) {
				writer.write("DECLARE ");
			}
			size = forAllParameterNames.size();
			for (index = 0; index < size; index++) {
				writer.write(forAllParameterNames.get(index));
				writer.write(" ");
				writer.write(forAllParameterTypes.get(index));					
				writer.write(" := ?; ");
			}
		}
		// Reset to walk the names again in declaration order, consuming one name per parameter of
		// each run.
		forAllParameterIndex = 0;
		writer.write(platform.getBatchBeginString());
		DatabaseCall nextCall = null;
		previousCall = null;
		size = this.calls.size();
		for (index = 0; index < size; index++) {
			DatabaseCall call = this.calls.get(index);
			if (index < size - 1) {
				nextCall = this.calls.get(index + 1);
			} else {
				nextCall = null;
			}				
			// Use previous call reference to avoid duplicate non-forall calls.
			if ((previousCall != null) && call.hasParameters() && previousCall.getSQLString().equals(call.getSQLString())) {
				previousCall = call;
				continue;
			}
			// A call with parameters followed by one with the same SQL opens a run. Its FORALL
			// bounds come from the run's first array, which holds one element per call in the run.
			if ((nextCall != null) && call.hasParameters() && nextCall.getSQLString().equals(call.getSQLString())) {
				writer.write("FORALL i IN ");
				writer.write(forAllParameterNames.get(forAllParameterIndex));
				writer.write(".first .. ");
				writer.write(forAllParameterNames.get(forAllParameterIndex));
				writer.write(".last ");
				// May not be the own call as it will be translated.
				DatabaseCall translatedCall = (DatabaseCall)call.clone();
				// Clear the parameters, and rebuild them as inlined array element references.
				translatedCall.setParameters(null);
				translatedCall.setParameterTypes(null);
				int parameterSize = call.getParameters().size();
				// Each parameter becomes an inline reference such as JPA_INTEGER_ARRAY0(i), so the
				// translated SQL indexes the declared arrays with the FORALL variable and has no
				// bind markers of its own. The loop leaves forAllParameterIndex at the next run's
				// first array.
				for (int count = 0; count < parameterSize; count++) {
					translatedCall.getParameters().add(forAllParameterNames.get(forAllParameterIndex++) + "(i)");
					translatedCall.getParameterTypes().add(DatabaseCall.INLINE);
				}
				translatedCall.translateQueryString(null, null, session);
				writer.write(translatedCall.getSQLString());
				writer.write(platform.getBatchDelimiterString());
				if (this.usesOptimisticLocking && call.hasOptimisticLock()) {
					writer.write(platform.getBatchRowCountAssignString());
				}
			} else {
				// Plain calls keep their ? markers; their values are bound later from
				// nonForAllCalls in the same order.
				writer.write(call.getSQLString());
				writer.write(platform.getBatchDelimiterString());
				if (this.usesOptimisticLocking && call.hasOptimisticLock()) {
					writer.write(platform.getBatchRowCountAssignString());
				}
			}
			previousCall = call;
		}
		
		if (this.usesOptimisticLocking) {
			writer.write(platform.getBatchRowCountReturnString());
		}
		writer.write(platform.getBatchEndString());
				
		try {
			session.startOperationProfile(SessionProfiler.SqlPrepare, null, SessionProfiler.ALL);
			try {
				this.sqlString = writer.toString();
				statement = this.databaseAccessor.prepareStatement(this.sqlString, session, this.usesOptimisticLocking);
				if (queryTimeoutCache > 0) {
					statement.setQueryTimeout(queryTimeoutCache);
				}
			} finally {
				session.endOperationProfile(SessionProfiler.SqlPrepare, null, SessionProfiler.ALL);
			}		
			// Arrays take indexes 1 to k in declaration order. The descriptor is looked up by type
			// name on the connection, so the matching type from initializeTypes must exist.
			this.parameterIndex = 1;
			size = forAllParameterValues.size();
			for (index = 0; index < size; index++) {
				List forAllParameterArray = forAllParameterValues.get(index);
				String forAllParameterType = forAllParameterTypes.get(index);
				ARRAY array = new ARRAY(ArrayDescriptor.createDescriptor(forAllParameterType, connection), connection, forAllParameterArray.toArray());
				statement.setObject(this.parameterIndex, array);
				this.parameterIndex++;
			}
			// Plain calls' parameters continue from index k+1.
			int statementSize = nonForAllCalls.size();
			for (int statementIndex = 0; statementIndex < statementSize; statementIndex++) {
				List parameterList = nonForAllCalls.get(statementIndex).getParameters();
				size = parameterList.size();
				// Set values for non-forall statement JDBC parameters.
				for (index = 0; index < size; index++) {
					platform.setParameterValueInDatabaseCall(parameterList.get(index), statement, this.parameterIndex, session);
					this.parameterIndex++;
				}
			}			
			// The row count output parameter takes the index after the last bound value; the
			// parent reads it back through parameterIndex.
			if (this.usesOptimisticLocking) {
				((CallableStatement)statement).registerOutParameter(this.parameterIndex, Types.NUMERIC);
			}
		} catch (SQLException exception) {
			// A recognised communication error is thrown as processed by the accessor; otherwise
			// the SQL error is wrapped. In both cases the statement is closed first, and any
			// failure to close is ignored.
			DatabaseException exceptionToThrow = this.databaseAccessor.processExceptionForCommError(session, exception, null);
			try {
				this.databaseAccessor.closeStatement(statement, session, null);
			} catch (SQLException closeException) {
			}
			if (exceptionToThrow == null) {
				throw DatabaseException.sqlException(exception, this.databaseAccessor, session, false);
			}
			throw exceptionToThrow;
		} catch (RuntimeException exception) {
			try {
				this.databaseAccessor.closeStatement(statement, session, null);
			} catch (SQLException closeException) {
			}
			throw exception;
		}

		return statement;
	}
}
