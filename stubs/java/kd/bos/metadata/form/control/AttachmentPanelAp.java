// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class AttachmentPanelAp extends ControlAp<AttachmentPanelAp> {
}
