/*
 * Batches write calls for one accessor in two ways. Runs of calls sharing one parameterized SQL
 * string go to a ParameterizedSQLBatchWritingMechanism as a JDBC batch when the run reaches
 * batchThreshold; every other call joins a list whose SQL strings are concatenated into one
 * platform batch block. appendCall routes each call, flushParameterizedBatch chooses a path when a
 * run ends, and dynamicExecuteBatchedStatements prepares, executes and checks the joined block. A
 * pending run is held both in the parameterized mechanism and in batchedParameterizedCalls, so a
 * short run can be replayed into the joined list. The joined list is executed before any
 * parameterized batch, so statements run in queue order.
 */
package oracle.toplink.exalogic.batch;

import java.io.StringWriter;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.persistence.exceptions.DatabaseException;
import org.eclipse.persistence.exceptions.OptimisticLockException;
import org.eclipse.persistence.exceptions.ValidationException;
import org.eclipse.persistence.internal.databaseaccess.BatchWritingMechanism;
import org.eclipse.persistence.internal.databaseaccess.DatabaseAccessor;
import org.eclipse.persistence.internal.databaseaccess.DatabaseCall;
import org.eclipse.persistence.internal.databaseaccess.DatabasePlatform;
import org.eclipse.persistence.internal.databaseaccess.ParameterizedSQLBatchWritingMechanism;
import org.eclipse.persistence.internal.sessions.AbstractSession;
import org.eclipse.persistence.logging.SessionLog;
import org.eclipse.persistence.queries.ModifyQuery;
import org.eclipse.persistence.queries.SQLCall;
import org.eclipse.persistence.sessions.SessionProfiler;

/**
 * A batch writing mechanism that uses a parameterized mechanism if the dynamic threshold number of calls have the same statement, otherwise uses a dynamic "static-sql" mechanism.
 */
public class DynamicParameterizedHybridBatchWritingMechanism extends BatchWritingMechanism {
	/**
	 * Session property read by initialize(AbstractSession); a Number or a numeric String such as
	 * "5" replaces batchThreshold.
	 */
	public static final String BATCH_THRESHOLD_PROPERTY = "toplink.batch-writing.dynamic-threshold";
	
	/**
	 * Not final; the constructor copies it, so a change affects only mechanisms created
	 * afterwards.
	 */
	public static int BATCH_THRESHOLD = 2;
	
	/** Dynamic threshold for min number of recurring calls to use batching. */
	protected int batchThreshold;
	/**
	 * Replaced by setAccessor for each accessor; holds the pending parameterized run.
	 */
	protected ParameterizedSQLBatchWritingMechanism parameterizedMechanism;
	/**
	 * Calls waiting for the joined block, in execution order.
	 */
	protected List<DatabaseCall> calls;
	/**
	 * Mirror of the calls given to parameterizedMechanism, kept so that a run below the threshold
	 * can be re-added to calls one by one.
	 */
	protected List<DatabaseCall> batchedParameterizedCalls;
	/**
	 * SQL of the last prepared block, attached to a DatabaseException thrown while it executes.
	 */
	protected String sqlString;
	/**
	 * Next JDBC index to bind. After prepareBatchStatement it is the row count output parameter's
	 * index, which dynamicExecuteBatchedStatements reads back.
	 */
	protected int parameterIndex;
	/**
	 * Sum of the SQL string lengths in calls, compared with maxBatchSize.
	 */
	protected int batchSize;
	/**
	 * Number of locked calls in calls, checked against the returned row count.
	 */
	protected int lockCount;
	/**
	 * Becomes true once any call in calls has an optimistic lock and stays so until clearDynamic.
	 */
	protected boolean usesOptimisticLocking;	
	
	public DynamicParameterizedHybridBatchWritingMechanism() {
		super();
		this.batchThreshold = BATCH_THRESHOLD;
		initialize();
	}
	
	@Override
	public BatchWritingMechanism clone() {
		// initialize gives the copy new, empty pending lists, so it starts with no queued calls.
		DynamicParameterizedHybridBatchWritingMechanism clone = (DynamicParameterizedHybridBatchWritingMechanism)super.clone();
		clone.initialize();
		return clone;
	}

	@Override
	public void setAccessor(DatabaseAccessor databaseAccessor, AbstractSession session) {
		super.setAccessor(databaseAccessor, session);
		this.parameterizedMechanism = new ParameterizedSQLBatchWritingMechanism(databaseAccessor);
		// The limit for the number of calls to batch into a parameterized statement.
		this.parameterizedMechanism.setMaxBatchSize(DatabasePlatform.DEFAULT_PARAMETERIZED_MAX_BATCH_WRITING_SIZE);
	}
	
	@Override
	public void initialize(AbstractSession session) {
		// maxBatchSize bounds the joined block's SQL length in characters; a platform value of 0
		// falls back to the default.
		this.maxBatchSize = session.getLogin().getPlatform().getMaxBatchWritingSize();
		if (this.maxBatchSize == 0) {
			this.maxBatchSize = DatabasePlatform.DEFAULT_MAX_BATCH_WRITING_SIZE;
		}
		// Allow the dynamic threshold to be set.
		Object threshold = session.getProperty(BATCH_THRESHOLD_PROPERTY);
		if (threshold != null) {
			if (threshold instanceof Number) {
				this.batchThreshold = ((Number)threshold).intValue();
			} else {
				// Any other property type fails the String cast and, like an unparsable string
				// such as "abc", is reported as a ValidationException.
				try {
					this.batchThreshold = Integer.valueOf((String)threshold);
				} catch (RuntimeException exception) {
					throw ValidationException.invalidValueForProperty(threshold, BATCH_THRESHOLD_PROPERTY, exception);
				}
			}
		}
	}

	/**
	 * Example with threshold 2: P1 and P2 with SQL X are held as a run. A call without parameters
	 * then flushes it, the two run as one JDBC batch, and the new call starts the joined list. Had
	 * only P1 been held, P1 would move into the joined list ahead of the new call.
	 */
	public void appendCall(AbstractSession session, DatabaseCall dbCall) {
		// Check if the call has parameters, if so try to see if its worth parameterizing it.
		if (dbCall.hasParameters()) {
			// If more than one type, must flush older execution.
			DatabaseCall previousCall = this.parameterizedMechanism.getPreviousCall();
			// Only one SQL string can be pending as parameterized, so a different one, or a full
			// batch, flushes the pending run before this call joins.
			if ((previousCall != null) && (!previousCall.getSQLString().equals(dbCall.getSQLString())
					|| this.parameterizedMechanism.getParameters().size() >= this.parameterizedMechanism.getMaxBatchSize())) {
				flushParameterizedBatch(session);
			}
			this.batchedParameterizedCalls.add(dbCall);
			this.parameterizedMechanism.appendCall(session, dbCall);
		} else {
			flushParameterizedBatch(session);
			dynamicAppendCall(session, dbCall);
		}
	}
	
	public void flushParameterizedBatch(AbstractSession session) {
		// A run at least batchThreshold long runs as a JDBC batch after the joined list is
		// executed. A shorter run is replayed into the joined list in its original order, and the
		// parameterized mechanism is emptied.
		if (this.parameterizedMechanism.getParameters().size() >= this.batchThreshold) {
			try {
				// Must clear any static non-parameterized calls
				dynamicExecuteBatchedStatements(session);
				
				this.parameterizedMechanism.executeBatchedStatements(session);
			} finally {
				// Emptied even if execution fails, so a failed run is not replayed.
				this.batchedParameterizedCalls.clear();
			}
		} else {
			try {
				for (DatabaseCall batchedCall : this.batchedParameterizedCalls) {
					dynamicAppendCall(session, batchedCall);
				}
			} finally {
				// parameterized mechanism must be cleared after being used.
				this.batchedParameterizedCalls.clear();
				this.parameterizedMechanism.clear();
			}
		}
	}
	
	public void dynamicAppendCall(AbstractSession session, DatabaseCall dbCall) {
		// Flushes before adding when the block would exceed maxBatchSize. With batchSize 900, a
		// 200-character call and a limit of 1000, the 900 characters are executed and the call
		// starts a new block with batchSize 200.
		if (this.batchSize + dbCall.getSQLString().length() > this.maxBatchSize) {
			dynamicExecuteBatchedStatements(session);
		}

		if ((this.usesOptimisticLocking != dbCall.hasOptimisticLock()) && (!this.databaseAccessor.getPlatform().isRowCountOutputParameterRequired())) {
			// Calls with and without optimistic locking cannot be mixed unless a row count output parameter is used.
			dynamicExecuteBatchedStatements(session);
		}
		if (dbCall != null) {
			cacheQueryTimeout(session, dbCall);
		}
		// The counters feed the optimistic-lock check: statementCount is compared with the
		// execution count, and lockCount with the output parameter when the platform needs one.
		this.calls.add(dbCall);
		this.batchSize += dbCall.getSQLString().length();
		this.usesOptimisticLocking = this.usesOptimisticLocking || dbCall.hasOptimisticLock();
		
		this.statementCount++;
		if (dbCall.hasOptimisticLock()) {
			this.lockCount++;
		}
		// Some queries force immediate execution of the batch.
		if (((ModifyQuery)dbCall.getQuery()).forceBatchStatementExecution()){
			dynamicExecuteBatchedStatements(session);
		}
	}
	
	@Override
	public void clear() {
		// Guarded because the constructor calls initialize, and so clear, before setAccessor
		// creates the parameterized mechanism.
		if (this.parameterizedMechanism != null) {
			// If some calls have been batched already
			this.parameterizedMechanism.clear();
		}
		this.batchedParameterizedCalls.clear();
		clearDynamic();
	}
	
	/**
	 * Resets all per-block state of the joined list; each non-empty execution of that list ends
	 * here, whether it succeeds or fails.
	 */
	public void clearDynamic() {
		this.calls.clear();
		this.lockCount = 0;
		this.usesOptimisticLocking = false;
		this.batchSize = 0;
		this.sqlString = "";
		this.statementCount = 0;
		this.executionCount = 0;
		this.queryTimeoutCache = 0;
	}
	
	/**
	 * The lists are created before clear, which needs them.
	 */
	public void initialize() {
		this.calls = new ArrayList<DatabaseCall>();
		this.batchedParameterizedCalls = new ArrayList<DatabaseCall>();
		
		this.clear();
	}
	
	public void executeBatchedStatements(AbstractSession session) {
		// The parameterized flush runs first because it may move a short run into the joined list,
		// which the next step then executes.
		flushParameterizedBatch(session);
		dynamicExecuteBatchedStatements(session);
	}
	
	public void dynamicExecuteBatchedStatements(AbstractSession session) {
		if (this.calls.isEmpty()) {
			return;
		}
		
		// A single call runs unbatched; under optimistic locking, a row count other than 1 is
		// treated as a lock failure.
		if (this.calls.size() == 1) {
			// if there is only one, then do it in non-batch mode
			try {
				int rowCount = (Integer)this.databaseAccessor.basicExecuteCall(this.calls.get(0), null, session, false);
				if (this.usesOptimisticLocking && rowCount != 1) {
					throw OptimisticLockException.batchStatementExecutionFailure();
				}
			} finally {
				clearDynamic();
			}
			return;
		}
	
		PreparedStatement statement = null;
		try {
			// Counted as one write statement and one call, however many statements the block
			// joins.
			this.databaseAccessor.writeStatementsCount++;
			this.databaseAccessor.incrementCallCount(session);
			if (session.shouldLog(SessionLog.FINE, SessionLog.SQL)) {
				session.log(SessionLog.FINER, SessionLog.SQL, "begin_batch_statements", null, this.databaseAccessor);
				for (DatabaseCall call : this.calls) {
					session.log(SessionLog.FINE, SessionLog.SQL, call.getSQLString(), null, this.databaseAccessor, false);
					StringWriter writer = new StringWriter();
					DatabaseCall.appendLogParameters(call.getParameters(), this.databaseAccessor, writer, session);
					session.log(SessionLog.FINE, SessionLog.SQL, writer.toString(), null, this.databaseAccessor, false);
				}
				session.log(SessionLog.FINER, SessionLog.SQL, "end_batch_statements", null, this.databaseAccessor);
			}
			statement = prepareBatchStatement(session);
			this.executionCount += this.databaseAccessor.executeDirectNoSelect(statement, null, session).intValue();
			// When the platform returns the row count through an output parameter, it must equal
			// lockCount; otherwise the execution count must equal statementCount. For example,
			// with 3 joined calls of which 2 are locked, the output parameter must return 2.
			if (this.usesOptimisticLocking) {
				if (this.databaseAccessor.getPlatform().isRowCountOutputParameterRequired()) {
					try {
						this.executionCount = ((CallableStatement)statement).getInt(this.parameterIndex);
					} catch (SQLException exception) {
						throw DatabaseException.sqlException(exception, this.databaseAccessor, session, false);
					}
					if (this.executionCount != this.lockCount) {
						throw OptimisticLockException.batchStatementExecutionFailure();
					}
				} else {
					if (this.executionCount != this.statementCount) {
						throw OptimisticLockException.batchStatementExecutionFailure();
					}
				}
			}
		} catch (RuntimeException exception) {
			// Ensure sql string as set.
			if (exception instanceof DatabaseException) {
				((DatabaseException)exception).setCall(new SQLCall(this.sqlString));
			}
			// Errors from closing are ignored so the original exception propagates.
			try {
				this.databaseAccessor.closeStatement(statement, session, null);
			} catch (Exception closeException) {
			}
			throw exception;
		} finally {
			// The block is cleared before the statement is released, even after a failure, so
			// failed calls are not retried by a later flush.
			clearDynamic();
		}
		try {
			// A release failure is thrown as a communication error when the accessor recognises
			// one, and otherwise as a wrapped SQL error.
			if (statement != null) {
				this.databaseAccessor.releaseStatement(statement, this.sqlString, null, session);
			}
		} catch (SQLException exception) {
			DatabaseException commException = this.databaseAccessor.processExceptionForCommError(session, exception, null);
			if (commException != null) {
				throw commException;
			}
			throw DatabaseException.sqlException(exception, this.databaseAccessor, session, false);
		}
	}
	
	/**
	 * Joins every pending SQL string between the platform's begin and end strings, delimiting each
	 * one and adding the row count assignment after each locked call when locking. Parameters are
	 * bound in call order, then the output parameter: two calls with 2 and 3 parameters bind
	 * indexes 1 to 5 and register 6.
	 */
	protected PreparedStatement prepareBatchStatement(AbstractSession session) throws DatabaseException {
		PreparedStatement statement = null;
		StringWriter writer = new StringWriter();
		DatabasePlatform platform = session.getPlatform();

		if (this.usesOptimisticLocking) {
			writer.write(platform.getBatchRowCountDeclareString());
		}
		
		writer.write(platform.getBatchBeginString());
		
		for (DatabaseCall call : this.calls) {
			writer.write(call.getSQLString());
			writer.write(platform.getBatchDelimiterString());
			if (this.usesOptimisticLocking && call.hasOptimisticLock()) {
				writer.write(platform.getBatchRowCountAssignString());
			}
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
			
			int statementSize = this.calls.size();
			this.parameterIndex = 1;
			for (int statementIndex = 0; statementIndex < statementSize; statementIndex++) {
				List parameterList = this.calls.get(statementIndex).getParameters();
				int size = parameterList.size();
				for (int index = 0; index < size; index++) {
					platform.setParameterValueInDatabaseCall(parameterList.get(index), statement, this.parameterIndex, session);
					this.parameterIndex++;
				}
			}
			
			if (this.usesOptimisticLocking) {
				((CallableStatement)statement).registerOutParameter(this.parameterIndex, Types.NUMERIC);
			}
		} catch (SQLException exception) {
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

	public ParameterizedSQLBatchWritingMechanism getParameterizedMechanism() {
		return parameterizedMechanism;
	}

	public void setParameterizedMechanism(ParameterizedSQLBatchWritingMechanism parameterizedMechanism) {
		this.parameterizedMechanism = parameterizedMechanism;
	}

	public List<DatabaseCall> getCalls() {
		return calls;
	}

	public void setCalls(List<DatabaseCall> calls) {
		this.calls = calls;
	}

	public String getSqlString() {
		return sqlString;
	}

	public void setSqlString(String sqlString) {
		this.sqlString = sqlString;
	}

	public int getParameterIndex() {
		return parameterIndex;
	}

	public void setParameterIndex(int parameterIndex) {
		this.parameterIndex = parameterIndex;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	public int getLockCount() {
		return lockCount;
	}

	public void setLockCount(int lockCount) {
		this.lockCount = lockCount;
	}

	public boolean isUsesOptimisticLocking() {
		return usesOptimisticLocking;
	}

	public void setUsesOptimisticLocking(boolean usesOptimisticLocking) {
		this.usesOptimisticLocking = usesOptimisticLocking;
	}

	public int getBatchThreshold() {
		return batchThreshold;
	}

	/**
	 * Read at each flush, so a new value applies to the next run that ends.
	 */
	public void setBatchThreshold(int batchThreshold) {
		this.batchThreshold = batchThreshold;
	}
}
