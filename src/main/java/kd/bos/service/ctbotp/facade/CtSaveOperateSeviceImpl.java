/*
 * Stores cross-tenant link data that a save receives through operate option variables. init first
 * lets the base class set up the shared context, then, for a cross-tenant Save, reads the JSON
 * lists of bill-level links and TC links into that context. afterExecuteOperate writes the bill
 * links not yet stored and builds one TC tracker row per TC link. It then adopts the ids of
 * matching tracker rows already in the database, saves the rows and records one unique entry per
 * target bill. Both steps return at once when the context says not to continue.
 */
package kd.bos.service.ctbotp.facade;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.ctbotp.CtBotpUniqueService;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ctbotp.link.CtBillLk;
import kd.bos.entity.ctbotp.link.CtBillTcLk;
import kd.bos.entity.ctbotp.link.CtBotpUnique;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.botp.track.BFTrackerOpType;
import kd.bos.service.ctbotp.helper.CtTrackerTypes;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 夸租户保存服务实现
 */
public class CtSaveOperateSeviceImpl extends CtBotpOperateSevice {

    /**
     * App id passed to ResManager.loadKDString when the missing-TC-table message is loaded.
     */
    private static final String BOS_MSERVICE_BOTP = "bos-mservice-ctbotp";

    /**
     * Hands out a new instance on each call instead of this one.
     */
    public ICtBotpOperateService getInstance() {
        return new CtSaveOperateSeviceImpl();
    }

    @Override
    public void init(OperateOption operateOption, int bfTrackerOpType, MainEntityType mainEntityType) {
        // The base init runs first, and its continue-execution flag is checked before any option
        // is read.
        super.init(operateOption, bfTrackerOpType, mainEntityType);
        if (!context.isContinueExecution()) {
            return;
        }
        if (BFTrackerOpType.Save.getValue() == bfTrackerOpType) {
            // An absent variable defaults to "false". Boolean.parseBoolean accepts only "true" in
            // any letter case, so any other text also leaves both link lists unread.
            String isCtBotpOpt = operateOption.getVariableValue("opt_ctbotp_isctbotp", "false");
            boolean isCtBotp = Boolean.parseBoolean(isCtBotpOpt);
            if (isCtBotp) {
                // tc表关联关系
                String tcLinks = operateOption.getVariableValue("opt_ctbotp_billlks_tc",null);
                if(StringUtils.isNotBlank(tcLinks)){
                    context.setCtBillTcLks(SerializationUtils.fromJsonStringToList(tcLinks, CtBillTcLk.class));
                }
                String billLinks = operateOption.getVariableValue("opt_ctbotp_billlks", null);
                if (StringUtils.isNotBlank(billLinks)) {
                    context.setCtBillLks(SerializationUtils.fromJsonStringToList(billLinks, CtBillLk.class));
                }
            }
        }
    }

    @Override
    public void afterExecuteOperate(Map<String, Object> params) {
        if (!context.isContinueExecution()) {
            return;
        }
        // head links (bill level) go to bos_ctbotp_billlk, where the link queries read them; one
        // already stored (a cover push sends it again) is not stored twice
        if (CollectionUtils.isNotEmpty(context.getCtBillLks())) {
            SaveServiceHelper.save(OrmUtils.getDataEntityType(CtBillLk.class), newBillLks(context.getCtBillLks()).toArray());
        }
        // Without TC links the work ends after the bill links, so neither the TC table check nor
        // the unique records run.
        if (CollectionUtils.isEmpty(context.getCtBillTcLks())) {
            return;
        }
        // When no TC table is configured, the save is aborted with a localized message naming the
        // entity's display name.
        if (!hasCttcTable()) {
            String message = String.format(ResManager.loadKDString("请配置目标单：%s的跨租户关联配置TC表", "CtSaveOperateSeviceImpl_0", BOS_MSERVICE_BOTP, new Object[0]),
                    context.getMainEntityType().getDisplayName().getLocaleValue());
            throw new KDBizException(message);
        }
        // 保存关联关系
        List<DynamicObject> dynamicObjects = buildTcLkDynamics(context.getCtBillTcLks());
        // Runs between building and saving, so the rows handed to SaveServiceHelper already carry
        // any reused ids.
        keepTrackerRowIds(dynamicObjects);
        SaveServiceHelper.save(context.getTrackerTypes().getEntryTrackerType(), dynamicObjects.toArray(new DynamicObject[0]));
        // Unique records are written only after the TC rows are saved, and from the same TC link
        // list.
        saveCtBotpUnique();
    }


    /**
     * Drops links that are already stored and repeats within the list, keyed by source entity,
     * source bill, target entity and target bill joined with "#". The stored keys come from link
     * rows whose tbillid is among the links' target bills. Set.add returns false for a key already
     * seen, so the filter keeps only first sightings. For example, links A, A, B with B stored:
     * the set starts with B's key, the first A is added and kept, and the second A and B are
     * dropped, leaving [A].
     */
    private List<CtBillLk> newBillLks(List<CtBillLk> billLks) {
        Set<String> stored = new HashSet<>();
        List<Long> tBillIds = billLks.stream().map(CtBillLk::getTBillId).collect(Collectors.toList());
        for (DynamicObject row : QueryServiceHelper.query(FORMID_CTBOTP_LINK, "sentitykey,sbillid,tentitykey,tbillid",
                new QFilter[]{new QFilter("tbillid", "in", tBillIds)})) {
            stored.add(row.getString("sentitykey") + "#" + row.getLong("sbillid") + "#" + row.getString("tentitykey") + "#" + row.getLong("tbillid"));
        }
        return billLks.stream().filter(lk -> stored.add(lk.getsEntityKey() + "#" + lk.getSBillId() + "#" + lk.gettEntityKey()
                + "#" + lk.getTBillId())).collect(Collectors.toList());
    }

    /**
     * A TC row the write-back tracker (CtOperateBfFacade, earlier in the same operation) has already
     * written for a link's target row and source row lends the link its id, so the save completes
     * that row with the link's cross-tenant values and each link keeps one TC row.
     */
    private void keepTrackerRowIds(List<DynamicObject> rows) {
        CtTrackerTypes types = context.getTrackerTypes();
        SqlBuilder sql = new SqlBuilder();
        // Reads existing tracker rows for the target bills and maps "FTId#FSId" to FId; if two
        // rows share one pair, the later one read wins. For example, a stored row with FId 500,
        // FTId 7 and FSId 3 gives id 500 to the new row with target id 7 and source id 3.
        sql.append("SELECT FId, FTId, FSId FROM " + types.getEntryTrackerType().getAlias() + " WHERE");
        // Target bill ids are made distinct before they go into the IN list.
        sql.appendIn("FTBillId", rows.stream().map(row -> types.getTC_tBillIdProp().getValueFast(row)).distinct().toArray());
        Map<String, Long> stored = DB.query(new DBRoute(types.getEntryTrackerType().getDBRouteKey()), sql, rs -> {
            Map<String, Long> ids = new HashMap<>();
            while (rs.next()) {
                ids.put(rs.getLong(2) + "#" + rs.getLong(3), rs.getLong(1));
            }
            return ids;
        });
        for (DynamicObject row : rows) {
            Long id = stored.get(types.getTC_tIdProp().getValueFast(row) + "#" + types.getTC_sIdProp().getValueFast(row));
            // Rows with no stored match keep whatever id they already have; buildTcLkDynamics sets
            // none.
            if (id != null) {
                types.getTC_idProp().setValueFast(row, id);
            }
        }
    }

    private void saveCtBotpUnique() {
        List<CtBotpUnique> ctBotpUniqueList = buildCtBotpUnique(context.getCtBillTcLks());
        CtBotpUniqueService.addCtBotpUniques(this.context.getMainEntityType().getDBRouteKey(), ctBotpUniqueList.toArray(new CtBotpUnique[0]), null);
    }

    /**
     * Builds one record per distinct target bill id, and the first TC link for that bill supplies
     * the source fields. For example, links s1→t9, s2→t9 and s3→t10 yield two records, s1→t9 and
     * s3→t10, and s2 is skipped.
     */
    private List<CtBotpUnique> buildCtBotpUnique(List<CtBillTcLk> ctBillTcLks) {
        List<CtBotpUnique> ctBotpUniques = new ArrayList<>(16);
        Set<Long> alreadyUniqueKey = new HashSet<>(16);
        for (CtBillTcLk ctBillTcLk : ctBillTcLks) {
            if (alreadyUniqueKey.contains(ctBillTcLk.gettBillId())) {
                continue;
            }
            CtBotpUnique ctBotpUnique = new CtBotpUnique();
            ctBotpUnique.setsTenantCode(ctBillTcLk.getsTenantCode());
            ctBotpUnique.setsAccountId(ctBillTcLk.getsAccountId());
            ctBotpUnique.setsEntityKey(ctBillTcLk.getsEntityKey());
            ctBotpUnique.setsBillId(ctBillTcLk.getsBillId());
            ctBotpUnique.settEntityKey(ctBillTcLk.gettEntityKey());
            ctBotpUnique.settBillId(ctBillTcLk.gettBillId());
            ctBotpUniques.add(ctBotpUnique);
            alreadyUniqueKey.add(ctBillTcLk.gettBillId());
        }
        return ctBotpUniques;
    }

    private List<DynamicObject> buildTcLkDynamics(List<CtBillTcLk> ctBillTcLks) {
        List<DynamicObject> dynamicObjects = new ArrayList<>(16);
        // Tracker types are built from the main entity type, which must be a BillEntityType or the
        // cast throws ClassCastException.
        CtTrackerTypes ctTrackerTypes = CtTrackerTypes.buildTrackerTypes((BillEntityType) context.getMainEntityType());
        // Copies every source and target field of each link into a new row, one row per link with
        // no deduplication. The creation time is taken at the moment of this call.
        for (CtBillTcLk ctBillTcLk : ctBillTcLks) {
            DynamicObject row = new DynamicObject(ctTrackerTypes.getEntryTrackerType());
            ctTrackerTypes.getTc_sTenantCodeProp().setValueFast(row, ctBillTcLk.getsTenantCode());
            ctTrackerTypes.getTc_sAccountIdProp().setValueFast(row, ctBillTcLk.getsAccountId());
            ctTrackerTypes.getTc_sEntityKeyProp().setValueFast(row, ctBillTcLk.getsEntityKey());
            ctTrackerTypes.getTC_sTableIdProp().setValueFast(row, ctBillTcLk.getsTableId());
            ctTrackerTypes.getTc_sLkEntityKeyProp().setValueFast(row, ctBillTcLk.getsLkEntityKey());
            ctTrackerTypes.getTc_sLkTableIdProp().setValueFast(row, ctBillTcLk.getsLkTableId());
            ctTrackerTypes.getTC_sBillIdProp().setValueFast(row, ctBillTcLk.getsBillId());
            ctTrackerTypes.getTC_sIdProp().setValueFast(row, ctBillTcLk.getsId());
            ctTrackerTypes.getTc_tTenantCodeProp().setValueFast(row, ctBillTcLk.gettTenantCode());
            ctTrackerTypes.getTc_tAccountIdProp().setValueFast(row, ctBillTcLk.gettAccountId());
            ctTrackerTypes.getTc_tEntityKeyProp().setValueFast(row, ctBillTcLk.gettEntityKey());
            ctTrackerTypes.getTC_tTableIdProp().setValueFast(row, ctBillTcLk.gettTableId());
            ctTrackerTypes.getTc_tLkEntityKeyProp().setValueFast(row, ctBillTcLk.gettLkEntityKey());
            ctTrackerTypes.getTc_tLkTableIdProp().setValueFast(row, ctBillTcLk.gettLkTableId());
            ctTrackerTypes.getTC_tBillIdProp().setValueFast(row, ctBillTcLk.gettBillId());
            ctTrackerTypes.getTC_tIdProp().setValueFast(row, ctBillTcLk.gettId());
            ctTrackerTypes.getTc_syncModelProp().setValueFast(row, ctBillTcLk.getSyncModel());
            ctTrackerTypes.getTc_ruleVerPkIdProp().setValueFast(row, ctBillTcLk.getRuleVerPkId());
            ctTrackerTypes.getTc_createTimeProp().setValueFast(row, new Date());
            dynamicObjects.add(row);
        }
        return dynamicObjects;
    }

}
