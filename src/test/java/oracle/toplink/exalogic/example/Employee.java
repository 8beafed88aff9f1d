/*
 * Maps one employee row of id, name and a version that JPA raises on each committed change, read
 * back as each row's third value.
 */
package oracle.toplink.exalogic.example;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Version;

/**
 * The example's entity, written through the batch-writing mechanisms.
 */
@Entity
public class Employee {
    @Id
    private long id;
    private String name;
    @Version
    private long version;

    /**
     * JPA needs this no-argument constructor to build instances it reads.
     */
    protected Employee() {
    }

    public Employee(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
