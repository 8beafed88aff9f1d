/*
 * Tunes an EclipseLink session in three deployment phases. Before deploy it fills in default
 * persistence properties the caller left unset. During deploy it turns on statement caching for
 * plain JDBC logins. After deploy it may install a hybrid batch writing mechanism on Oracle
 * platforms. The pre-deploy snapshot is shared state, so tunePreDeploy must run before
 * tunePostDeploy.
 */
package oracle.toplink.exalogic.tuning;

import java.util.HashMap;
import java.util.Map;

import oracle.toplink.exalogic.batch.DynamicParameterizedHybridBatchWritingMechanism;

import org.eclipse.persistence.internal.sessions.AbstractSession;
import org.eclipse.persistence.sessions.DatabaseLogin;
import org.eclipse.persistence.sessions.DefaultConnector;
import org.eclipse.persistence.sessions.Session;
import org.eclipse.persistence.tools.tuning.SessionTuner;

public class ExaLogicTuner implements SessionTuner {

    /**
     * Copy of the caller's properties taken before any defaults are added; null until
     * tunePreDeploy runs.
     */
    Map originalProperties;

    public void tunePreDeploy(Map properties) {
        // The snapshot comes first so later checks can tell user-set keys from defaults added
        // below.
        originalProperties = new HashMap(properties);
        // Each default is added only when its key is absent, so explicit user values win.
        if (!properties.containsKey("eclipselink.weaving.eager")){
            properties.put("eclipselink.weaving.eager", "true");
        }
        if (!properties.containsKey("eclipselink.cache.size.default")){
            properties.put("eclipselink.cache.size.default", "1000");
        }
        if (!properties.containsKey("eclipselink.cache.query-results")){
            properties.put("eclipselink.cache.query-results", "true");
        }
        if (!properties.containsKey("eclipselink.order-updates")){
            properties.put("eclipselink.order-updates", "true");
        }
        if (!properties.containsKey("eclipselink.jdbc.batch-writing")){
            properties.put("eclipselink.jdbc.batch-writing", "JDBC");
        }
        if (!properties.containsKey("eclipselink.persistence-context.close-on-commit")){
            properties.put("eclipselink.persistence-context.close-on-commit", "true");
        }
        if (!properties.containsKey("eclipselink.persistence-context.flush-mode")){
            properties.put("eclipselink.persistence-context.flush-mode", "Commit");
        }
        if (!properties.containsKey("eclipselink.ddl-generation.index-foreign-keys")){
            properties.put("eclipselink.ddl-generation.index-foreign-keys", "true");
        }
        if (!properties.containsKey("eclipselink.memory.free-metadata")){
            properties.put("eclipselink.memory.free-metadata", "true");
        }
    }

    public void tuneDeploy(Session session) {
        // Caching is enabled only when the login is a DatabaseLogin using a DefaultConnector.
        if (session.getDatasourceLogin() instanceof DatabaseLogin && session.getLogin().getConnector() instanceof DefaultConnector){
            session.getLogin().setShouldCacheAllStatements(true);
        }
    }

    public void tunePostDeploy(Session session) {
        // Checks the snapshot, not the live map, so the "JDBC" default added before deploy does
        // not block this Oracle-specific mechanism.
        if (!originalProperties.containsKey("eclipselink.jdbc.batch-writing") && session.getDatasourcePlatform().isOracle()){
            session.getPlatform().setBatchWritingMechanism(new DynamicParameterizedHybridBatchWritingMechanism());
            session.getPlatform().getBatchWritingMechanism().initialize((AbstractSession)session);
        }
    }
}
