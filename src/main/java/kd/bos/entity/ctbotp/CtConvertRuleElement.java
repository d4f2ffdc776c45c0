package kd.bos.entity.ctbotp;

import kd.bos.dataentity.entity.LocaleString;
import lombok.Getter;
import lombok.Setter;

/**
 * A cross-tenant convert rule: source and target (tenant, data center, entity), versions,
 * run condition and policies. Stored and sent as JSON.
 */
@Getter
@Setter
public class CtConvertRuleElement {
    private String id;
    private LocaleString name = new LocaleString();
    private String sourceEntityNumber;
    private String targetEntityNumber;
    private String sourceTenant;
    private String sourceDataCenter;
    private String targetTenant;
    private String targetDataCenter;
    /** FORWARD or REVERSE. */
    private String syncType;
    private long currentVerId;
    private long extVerId;
    /** The rule is enabled and may run. */
    private boolean normual = true;
    private boolean mirrorSync;
    private boolean mirrorUpdate;
    private CtCRCondition ctCRCondition = new CtCRCondition();
    private CtOptionPolicy ctOptionPolicy = new CtOptionPolicy();
    private CtLinkEntityPolicy ctLinkEntityPolicy = new CtLinkEntityPolicy();
    private CtBillTypeMapPolicy ctBillTypeMapPolicy = new CtBillTypeMapPolicy();
    private CtFilterPolicy ctFilterPolicy = new CtFilterPolicy();
    private CtPlugInPolicy ctPlugInPolicy = new CtPlugInPolicy();
    private CtFieldMapPolicy ctFieldMapPolicy = new CtFieldMapPolicy();
    private CtGroupByPolicy ctGroupByPolicy = new CtGroupByPolicy();
    private CtAttachmentPanelMapPolicy ctAttachmentPanelMapPolicy = new CtAttachmentPanelMapPolicy();

    /** Takes a LocaleString, a plain text or a map of language to text. */
    public void setName(Object name) {
        this.name = CtCRCondition.toLocaleString(name);
    }
}
