// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.property;

/** An attachment field: relation rows referring to attachments (entity bd_attachment). */
public class AttachmentProp extends MulBasedataProp {

    public AttachmentProp() {
        this.baseEntityId = "bd_attachment";
    }
}
