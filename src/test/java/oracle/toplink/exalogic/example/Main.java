package oracle.toplink.exalogic.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.eclipse.persistence.internal.databaseaccess.BatchWritingMechanism;
import org.eclipse.persistence.jpa.JpaHelper;

/**
 * The example application: persists one employee per name given in one transaction, changes each
 * in a second, then prints the rows read back and the batch-writing mechanism that the session's
 * platform uses. The JVM's system properties are the persistence unit's properties, so
 * -Declipselink.jdbc.batch-writing=... or -Dtoplink.batch-writing.dynamic-threshold=... reach it.
 */
public class Main {
    public static void main(String[] args) {
        // The cast hands every system property, not just the persistence ones, to the unit as its
        // property map.
        EntityManagerFactory factory = Persistence.createEntityManagerFactory("exalogic", (Map)System.getProperties());
        try {
            EntityManager manager = factory.createEntityManager();
            manager.getTransaction().begin();
            for (int index = 0; index < args.length; index++) {
                // Ids start at 1, one per argument; with no arguments the first commit writes
                // nothing.
                manager.persist(new Employee(index + 1, args[index]));
            }
            manager.getTransaction().commit();
            manager.getTransaction().begin();
            for (Employee employee : manager.createQuery("SELECT e FROM Employee e", Employee.class).getResultList()) {
                employee.setName(employee.getName() + " changed");
            }
            manager.getTransaction().commit();
            for (String row : rows(manager)) {
                System.out.println(row);
            }
            manager.close();
            BatchWritingMechanism mechanism = JpaHelper.getServerSession(factory).getPlatform().getBatchWritingMechanism();
            // Null when the hybrid was not installed, as with a batch-writing property set or a
            // non-Oracle target.
            System.out.println("Batch writing mechanism: " + (mechanism == null ? "EclipseLink's own" : mechanism.getClass().getName()));
        } finally {
            factory.close();
        }
    }

    /**
     * The employee rows as the database holds them, by id.
     */
    public static List<String> rows(EntityManager manager) {
        List<String> rows = new ArrayList<String>();
        // Native SQL, so the rows come from the database; each is an array of id, name and version
        // printed as "[1, x, 2]".
        for (Object row : manager.createNativeQuery("SELECT ID, NAME, VERSION FROM EMPLOYEE ORDER BY ID").getResultList()) {
            rows.add(Arrays.toString((Object[])row));
        }
        return rows;
    }
}
