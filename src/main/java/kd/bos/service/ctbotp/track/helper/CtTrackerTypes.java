/*
 * Holds the snapshot, entry-tracker and wb-item bill types and resolves, once in the constructor,
 * the DynamicProperty handles of the fields the tracker reads. Callers such as CtSheetSnapBuilder
 * then read values with getValueFast on these handles instead of looking fields up by name. The
 * handles fall into three groups by prefix: ss_ for the snapshot type and its wb entry, tc_ for
 * the entry tracker type and wb_ for the wb item type. The getters only return cached fields, and
 * nothing is reassigned after construction. billTrackerType is the one value not taken from the
 * constructor arguments; it is resolved from the CtBillLk class at field initialisation.
 */
package kd.bos.service.ctbotp.track.helper;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ctbotp.link.CtBillLk;
import kd.bos.entity.property.EntryProp;

/**
 * 元类型信息
 */
public class CtTrackerTypes {

//
//  类成员变量
//

    private IDataEntityType billTrackerType = OrmUtils.getDataEntityType(CtBillLk.class);
        // 单据快照
    private BillEntityType snapshotType;
        // 单据分录追踪
    private BillEntityType entryTrackerType;
        // 人效编写单据人效分录类型
    private BillEntityType wbItemType;

        // 快照信息，目标单实体属性
    private DynamicProperty ss_tBillIdProp;
    /**
     * Target table id, read from the tlktableid column.
     */
    private DynamicProperty ss_tTableIdProp;
    /**
     * Target row id.
     */
    private DynamicProperty ss_tIdProp;
        // 快照信息，源单实体属性
    private DynamicProperty ss_sBillIdProp;
    /**
     * Read by CtSheetSnapBuilder as the source half of the row link key and passed to the
     * main-table lookup.
     */
    private DynamicProperty ss_sTableIdProp;
    /**
     * Source row id, the other source half of the row link key.
     */
    private DynamicProperty ss_sIdProp;

        // 快照信息，人效分录属性
    private EntryProp ss_wbEntryProp;
    /**
     * Read from wb entry rows together with ss_ruleItemIdProp to form the CtWRuleItemId that
     * groups entries into rules.
     */
    private DynamicProperty ss_ruleVerIdProp;
    private DynamicProperty ss_ruleItemIdProp;
    /**
     * Resolved from the operate field but not read in this class.
     */
    private DynamicProperty ss_operateProp;
    /**
     * This and the next two handles give the source bill, table and row of a wb entry, which
     * together with the main table form the history row's CtRowId.
     */
    private DynamicProperty ss_wbEntry_sBillIdProp;
    private DynamicProperty ss_wbEntry_sTableIdProp;
    private DynamicProperty ss_wbEntry_sIdProp;
    /**
     * Its value is cast to BigDecimal and becomes the history source row's val.
     */
    private DynamicProperty ss_wbEntry_valueProp;

        // 目标单分录追踪
    private DynamicProperty tc_idProp;
    /**
     * Resolved on the entry tracker type with the same field names as the snapshot link group, so
     * the two share column meanings.
     */
    private DynamicProperty tc_tBillIdProp;
    private DynamicProperty tc_tTableIdProp;
    private DynamicProperty tc_tIdProp;
    private DynamicProperty tc_sBillIdProp;
    private DynamicProperty tc_sTableIdProp;
    /**
     * Source row id column of the entry tracker type.
     */
    private DynamicProperty tc_sIdProp;

        // 人效编写单明细行
    private DynamicProperty wb_idProp;
    /**
     * fid column of the wb item type.
     */
    private DynamicProperty wb_fidProp;
    /**
     * The same field names as the ss_ wb entry group, but resolved on the wb item type.
     */
    private DynamicProperty wb_ruleVerIdProp;
    private DynamicProperty wb_ruleItemIdProp;
    private DynamicProperty wb_operateProp;
    private DynamicProperty wb_sBillIdProp;
    private DynamicProperty wb_sTableIdProp;
    private DynamicProperty wb_sIdProp;
    /**
     * Value field of the wb item type.
     */
    private DynamicProperty wb_valueProp;

//
//  构造函数
//

    public CtTrackerTypes(final BillEntityType snapshotType,
                          final BillEntityType entryTrackerType,
                          final BillEntityType wbItemType) {
        // The three types must be assigned before initProps runs, because initProps reads them.
        this.snapshotType = snapshotType;
        this.entryTrackerType = entryTrackerType;
        this.wbItemType = wbItemType;
        // Every handle is resolved here, so the getters never trigger a name lookup.
        this.initProps();
    }

    /**
     * Each lookup result is cast directly, so a field of another property kind raises
     * ClassCastException during construction.
     */
    private void initProps() {
        // A row's own table ids (target and source entity) sit in the tc table's link-table
        // columns; ttableid and stableid hold the main tables, as the save side writes them.
        // 快照信息 属性
        ss_tBillIdProp = (DynamicProperty) snapshotType.findProperty("tbillid");
        // Target table column, matching the tracker type's tlktableid.
        ss_tTableIdProp = (DynamicProperty) snapshotType.findProperty("tlktableid");
        ss_tIdProp = (DynamicProperty) snapshotType.findProperty("tid");
        ss_sBillIdProp = (DynamicProperty) snapshotType.findProperty("sbillid");
        ss_sTableIdProp = (DynamicProperty) snapshotType.findProperty("slktableid");
        ss_sIdProp = (DynamicProperty) snapshotType.findProperty("sid");

        // 快照信息，人效分录属性
        ss_wbEntryProp = (EntryProp) snapshotType.findProperty("ctwbsnapentity");
        // These names are looked up on the snapshot bill type itself, not on the ctwbsnapentity
        // entry type, even though their values are read from entry rows.
        ss_ruleVerIdProp = (DynamicProperty) snapshotType.findProperty("ruleverid");
        // Resolved on the snapshot type like ruleverid, and read from each wb entry row.
        ss_ruleItemIdProp = (DynamicProperty) snapshotType.findProperty("ruleitemid");
        ss_operateProp = (DynamicProperty) snapshotType.findProperty("operate");
        ss_wbEntry_sBillIdProp = (DynamicProperty) snapshotType.findProperty("wb_sbillid");
        ss_wbEntry_sTableIdProp = (DynamicProperty) snapshotType.findProperty("wb_stableid");
        ss_wbEntry_sIdProp = (DynamicProperty) snapshotType.findProperty("wb_sid");
        ss_wbEntry_valueProp = (DynamicProperty) snapshotType.findProperty("wb_value");

        // 单据分录追踪 属性
        tc_idProp = (DynamicProperty) entryTrackerType.getPrimaryKey();
        // The tracker type uses the same tbillid column name as the snapshot type.
        tc_tBillIdProp = (DynamicProperty) entryTrackerType.findProperty("tbillid");
        tc_tTableIdProp = (DynamicProperty) entryTrackerType.findProperty("tlktableid");
        tc_tIdProp = (DynamicProperty) entryTrackerType.findProperty("tid");
        tc_sBillIdProp = (DynamicProperty) entryTrackerType.findProperty("sbillid");
        tc_sTableIdProp = (DynamicProperty) entryTrackerType.findProperty("slktableid");
        tc_sIdProp = (DynamicProperty) entryTrackerType.findProperty("sid");

        // 人效编写 属性
        wb_idProp = (DynamicProperty) wbItemType.getPrimaryKey();
        // Looked up by name, unlike the wb item primary key, which is taken from the type.
        wb_fidProp = (DynamicProperty) wbItemType.findProperty("fid");
        wb_ruleVerIdProp = (DynamicProperty) wbItemType.findProperty("ruleverid");
        wb_ruleItemIdProp = (DynamicProperty) wbItemType.findProperty("ruleitemid");
        wb_operateProp = (DynamicProperty) wbItemType.findProperty("operate");
        wb_sBillIdProp = (DynamicProperty) wbItemType.findProperty("wb_sbillid");
        wb_sTableIdProp = (DynamicProperty) wbItemType.findProperty("wb_stableid");
        wb_sIdProp = (DynamicProperty) wbItemType.findProperty("wb_sid");
        wb_valueProp = (DynamicProperty) wbItemType.findProperty("wb_value");
    }

//
//  get set
//

    public IDataEntityType getBillTrackerType() {
        // Resolved from the CtBillLk class rather than passed in, so it is the same for any
        // constructor arguments.
        return billTrackerType;
    }

    public BillEntityType getSnapshotType() {
        return snapshotType;
    }

    public BillEntityType getEntryTrackerType() {
        return entryTrackerType;
    }

    public BillEntityType getWbItemType() {
        return wbItemType;
    }

    public DynamicProperty getSS_tBillIdProp() {
        return ss_tBillIdProp;
    }

    public DynamicProperty getSS_tTableIdProp() {
        return ss_tTableIdProp;
    }

    public DynamicProperty getSS_tIdProp() {
        return ss_tIdProp;
    }

    public DynamicProperty getSS_sBillIdProp() {
        return ss_sBillIdProp;
    }

    public DynamicProperty getSS_sTableIdProp() {
        return ss_sTableIdProp;
    }

    public DynamicProperty getSS_sIdProp() {
        return ss_sIdProp;
    }

    public DynamicProperty getSS_ruleVerIdProp() {
        return ss_ruleVerIdProp;
    }

    public DynamicProperty getSS_ruleItemIdProp() {
        return ss_ruleItemIdProp;
    }

    public DynamicProperty getSs_operateProp() {
        return ss_operateProp;
    }

    /**
     * Callers cast the value read through this handle to DynamicObjectCollection and iterate its
     * rows.
     */
    public EntryProp getSS_wbEntryProp() {
        return ss_wbEntryProp;
    }

    public DynamicProperty getSS_wbEntry_sBillIdProp() {
        return ss_wbEntry_sBillIdProp;
    }

    public DynamicProperty getSS_wbEntry_sTableIdProp() {
        return ss_wbEntry_sTableIdProp;
    }

    public DynamicProperty getSS_wbEntry_sIdProp() {
        return ss_wbEntry_sIdProp;
    }

    public DynamicProperty getSS_wbEntry_valueProp() {
        return ss_wbEntry_valueProp;
    }

    /**
     * Primary key property of the entry tracker type, not a named field.
     */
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

    /**
     * Primary key property of the wb item type.
     */
    public DynamicProperty getWB_idProp() {
        return wb_idProp;
    }

    /**
     * Returns the fid handle.
     */
    public DynamicProperty getWB_fid() {
        return wb_fidProp;
    }

    public DynamicProperty getWB_ruleVerIdProp() {
        return wb_ruleVerIdProp;
    }

    public DynamicProperty getWB_ruleItemIdProp() {
        return wb_ruleItemIdProp;
    }

    public DynamicProperty getWB_operateProp() {
        return wb_operateProp;
    }

    public DynamicProperty getWB_sBillIdProp() {
        return wb_sBillIdProp;
    }

    public DynamicProperty getWB_sTableIdProp() {
        return wb_sTableIdProp;
    }

    public DynamicProperty getWB_sIdProp() {
        return wb_sIdProp;
    }

    public DynamicProperty getWB_valueProp() {
        return wb_valueProp;
    }
}
