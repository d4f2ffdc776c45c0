/*
 * Resolves and holds the property handles of a tracker snapshot entity type, so callers can read
 * and write tracker rows without repeated name lookups. buildTrackerTypes is the usual entry
 * point: it loads the common snapshot type, points it at the tracker table configured for the main
 * bill and at the main bill's database route, then hands it to the constructor. The constructor
 * resolves the primary key and the named t-prefixed, s-prefixed, sync and create-time properties
 * once. Getters return those handles, and setters can replace them afterwards. billTrackerType is
 * separate and stays null until setBillTrackerType is called.
 */
package kd.bos.service.ctbotp.helper;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.CtLinkSetElement;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.CtConvertMetaServiceHelper;

public class CtTrackerTypes {

    /**
     * Neither the constructor nor buildTrackerTypes assigns this, so getBillTrackerType returns
     * null until setBillTrackerType is called.
     */
    private IDataEntityType billTrackerType;

    /**
     * initProps looked up every handle below on this instance.
     */
    private BillEntityType entryTrackerType;

    /**
     * Taken from the type's primary key rather than found by name, so it follows whatever the
     * snapshot type declares as its key.
     */
    private DynamicProperty tc_idProp;

    private DynamicProperty tc_tTenantCodeProp;

    private DynamicProperty tc_tAccountIdProp;

    private DynamicProperty tc_tBillIdProp;

    private DynamicProperty tc_tEntityKeyProp;

    private DynamicProperty tc_tLkEntityKeyProp;

    private DynamicProperty tc_tLkTableIdProp;

    private DynamicProperty tc_tTableIdProp;

    private DynamicProperty tc_tIdProp;

    private DynamicProperty tc_sTenantCodeProp;

    private DynamicProperty tc_sAccountIdProp;

    private DynamicProperty tc_sEntityKeyProp;

    private DynamicProperty tc_sLkEntityKeyProp;

    private DynamicProperty tc_sLkTableIdProp;

    private DynamicProperty tc_sBillIdProp;

    private DynamicProperty tc_sTableIdProp;

    private DynamicProperty tc_sIdProp;

    /**
     * Unlike the other handles, the two sync-scheme handles are looked up with mixed-case names,
     * syncModel and ruleVerPkId.
     */
    private DynamicProperty tc_syncModelProp;

    private DynamicProperty tc_ruleVerPkIdProp;

    private DynamicProperty tc_createTimeProp;

    /**
     * Resolves every handle immediately via initProps, so the type passed in must already carry
     * its final property set; later changes to the type do not refresh the cached handles.
     */
    public CtTrackerTypes(BillEntityType entryTrackerType) {
        this.entryTrackerType = entryTrackerType;
        // 元数据和属性
        initProps();
    }

    /**
     * Each lookup is by exact property name, and the result is cast to DynamicProperty, so a
     * property of another kind raises ClassCastException here. The assignments do not depend on
     * one another, so their order carries no meaning.
     */
    private void initProps() {
        tc_idProp = (DynamicProperty)this.entryTrackerType.getPrimaryKey();
        tc_tTenantCodeProp = (DynamicProperty)this.entryTrackerType.findProperty("ttenantcode");
        tc_tAccountIdProp = (DynamicProperty)this.entryTrackerType.findProperty("taccountid");
        tc_tTableIdProp = (DynamicProperty)this.entryTrackerType.findProperty("ttableid");
        tc_tBillIdProp = (DynamicProperty)this.entryTrackerType.findProperty("tbillid");
        tc_tTableIdProp = (DynamicProperty)this.entryTrackerType.findProperty("ttableid");
        tc_tIdProp = (DynamicProperty)this.entryTrackerType.findProperty("tid");
        tc_tEntityKeyProp = (DynamicProperty)this.entryTrackerType.findProperty("tentitykey");
        tc_tLkEntityKeyProp = (DynamicProperty)this.entryTrackerType.findProperty("tlkentitykey");
        tc_tLkTableIdProp = (DynamicProperty)this.entryTrackerType.findProperty("tlktableid");

        tc_sTenantCodeProp = (DynamicProperty)this.entryTrackerType.findProperty("stenantcode");
        tc_sAccountIdProp = (DynamicProperty)this.entryTrackerType.findProperty("saccountid");
        tc_sBillIdProp = (DynamicProperty)this.entryTrackerType.findProperty("sbillid");
        tc_sTableIdProp = (DynamicProperty)this.entryTrackerType.findProperty("stableid");
        tc_sIdProp = (DynamicProperty)this.entryTrackerType.findProperty("sid");
        tc_createTimeProp = (DynamicProperty)this.entryTrackerType.findProperty("createtime");

        tc_sEntityKeyProp = (DynamicProperty)this.entryTrackerType.findProperty("sentitykey");
        tc_sLkEntityKeyProp = (DynamicProperty)this.entryTrackerType.findProperty("slkentitykey");
        tc_sLkTableIdProp = (DynamicProperty)this.entryTrackerType.findProperty("slktableid");

        // 同步方案字段
        tc_syncModelProp = (DynamicProperty)this.entryTrackerType.findProperty("syncModel");
        tc_ruleVerPkIdProp = (DynamicProperty)this.entryTrackerType.findProperty("ruleVerPkId");
    }

    /**
     * Returns the instance whose alias and route key were set in buildTrackerTypes when it was
     * built there, so reads and saves through it use that table and route.
     */
    public BillEntityType getEntryTrackerType() {
        return entryTrackerType;
    }

    public DynamicProperty getTC_idProp() {
        return tc_idProp;
    }

    public DynamicProperty getTC_tBillIdProp() {
        return tc_tBillIdProp;
    }

    public DynamicProperty getTC_tTableIdProp() {
        return tc_tTableIdProp;
    }

    public DynamicProperty getTC_tIdProp() {
        return tc_tIdProp;
    }

    public DynamicProperty getTC_sBillIdProp() {
        return tc_sBillIdProp;
    }

    public DynamicProperty getTC_sTableIdProp() {
        return tc_sTableIdProp;
    }

    public DynamicProperty getTC_sIdProp() {
        return tc_sIdProp;
    }

    public DynamicProperty getTc_tTenantCodeProp() {
        return tc_tTenantCodeProp;
    }

    /**
     * This and the other setters replace a handle resolved in initProps; nothing checks that the
     * replacement belongs to entryTrackerType.
     */
    public void setTc_tTenantCodeProp(DynamicProperty tc_tTenantCodeProp) {
        this.tc_tTenantCodeProp = tc_tTenantCodeProp;
    }

    public DynamicProperty getTc_tAccountIdProp() {
        return tc_tAccountIdProp;
    }

    public void setTc_tAccountIdProp(DynamicProperty tc_tAccountIdProp) {
        this.tc_tAccountIdProp = tc_tAccountIdProp;
    }

    public DynamicProperty getTc_sTenantCodeProp() {
        return tc_sTenantCodeProp;
    }

    public void setTc_sTenantCodeProp(DynamicProperty tc_sTenantCodeProp) {
        this.tc_sTenantCodeProp = tc_sTenantCodeProp;
    }

    public DynamicProperty getTc_sAccountIdProp() {
        return tc_sAccountIdProp;
    }

    public void setTc_sAccountIdProp(DynamicProperty tc_sAccountIdProp) {
        this.tc_sAccountIdProp = tc_sAccountIdProp;
    }

    public DynamicProperty getTc_createTimeProp() {
        return tc_createTimeProp;
    }

    public void setTc_createTimeProp(DynamicProperty tc_createTimeProp) {
        this.tc_createTimeProp = tc_createTimeProp;
    }

    public IDataEntityType getBillTrackerType() {
        return billTrackerType;
    }

    public void setBillTrackerType(IDataEntityType billTrackerType) {
        this.billTrackerType = billTrackerType;
    }

    public DynamicProperty getTc_tEntityKeyProp() {
        return tc_tEntityKeyProp;
    }

    public void setTc_tEntityKeyProp(DynamicProperty tc_tEntityKeyProp) {
        this.tc_tEntityKeyProp = tc_tEntityKeyProp;
    }

    public DynamicProperty getTc_tLkEntityKeyProp() {
        return tc_tLkEntityKeyProp;
    }

    public void setTc_tLkEntityKeyProp(DynamicProperty tc_tLkEntityKeyProp) {
        this.tc_tLkEntityKeyProp = tc_tLkEntityKeyProp;
    }

    public DynamicProperty getTc_tLkTableIdProp() {
        return tc_tLkTableIdProp;
    }

    public void setTc_tLkTableIdProp(DynamicProperty tc_tLkTableIdProp) {
        this.tc_tLkTableIdProp = tc_tLkTableIdProp;
    }

    public DynamicProperty getTc_sEntityKeyProp() {
        return tc_sEntityKeyProp;
    }

    public void setTc_sEntityKeyProp(DynamicProperty tc_sEntityKeyProp) {
        this.tc_sEntityKeyProp = tc_sEntityKeyProp;
    }

    public DynamicProperty getTc_sLkEntityKeyProp() {
        return tc_sLkEntityKeyProp;
    }

    public void setTc_sLkEntityKeyProp(DynamicProperty tc_sLkEntityKeyProp) {
        this.tc_sLkEntityKeyProp = tc_sLkEntityKeyProp;
    }

    public DynamicProperty getTc_sLkTableIdProp() {
        return tc_sLkTableIdProp;
    }

    public void setTc_sLkTableIdProp(DynamicProperty tc_sLkTableIdProp) {
        this.tc_sLkTableIdProp = tc_sLkTableIdProp;
    }

    public DynamicProperty getTc_syncModelProp() {
        return tc_syncModelProp;
    }

    public void setTc_syncModelProp(DynamicProperty tc_syncModelProp) {
        this.tc_syncModelProp = tc_syncModelProp;
    }

    public DynamicProperty getTc_ruleVerPkIdProp() {
        return tc_ruleVerPkIdProp;
    }

    public void setTc_ruleVerPkIdProp(DynamicProperty tc_ruleVerPkIdProp) {
        this.tc_ruleVerPkIdProp = tc_ruleVerPkIdProp;
    }

    /**
     * Builds tracker types for one main bill type. The link-set configuration is looked up by the
     * bill's name, and its tracker table becomes the alias of the snapshot type loaded here.
     */
    public static CtTrackerTypes buildTrackerTypes(BillEntityType mainType) {

        CtLinkSetElement ctLinkSetElement = CtConvertMetaServiceHelper.loadCtLinkSet(mainType.getName());
        // 快照表是公共单据体类型
        BillEntityType entryTrackerType = (BillEntityType)EntityMetadataCache.getDataEntityTypeNoCache("ctbotp_snapshot_tc");
        // 设置动态表ID
        entryTrackerType.setAlias(ctLinkSetElement.getCtTrackerTable());
        // 设置单据库
        entryTrackerType.setDBRouteKey(mainType.getDBRouteKey());
        // Alias and route key are set before construction; the constructor only resolves property
        // handles and reads neither value.
        return new CtTrackerTypes(entryTrackerType);
    }

}
