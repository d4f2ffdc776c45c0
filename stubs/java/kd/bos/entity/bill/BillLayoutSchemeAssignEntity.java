// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.bill;

/** The layout scheme assigned to a bill (by bill type and org). */
public class BillLayoutSchemeAssignEntity {
    private Long id;

    public BillLayoutSchemeAssignEntity(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
