/*
 * Records cross-tenant bill links when the current tenant is the target side. It registers the
 * link with the upstream tenant, records the sync route locally, and saves tracker rows for the
 * target bill. init validates the arguments and builds three pieces of state from one
 * CtAddLinkArgs: route arguments carrying each source/target bill id pair, a SyncRoute holding
 * only header keys, and one CtBillTcLk per link item. operateAdd then runs the upstream call, the
 * local route and the tracker save in that order. Any step that throws stops the later ones.
 */
package kd.bos.service.ctbotp.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.ctbotp.apiparam.CtSyncRouteArgs;
import kd.bos.entity.ctbotp.constants.CtApiUrlEnum;
import kd.bos.entity.ctbotp.link.CtAddLinkArgs;
import kd.bos.entity.ctbotp.link.CtBillIdLink;
import kd.bos.entity.ctbotp.link.CtBillTcLk;
import kd.bos.entity.ctbotp.link.CtLinkItem;
import kd.bos.entity.ctbotp.sync.SyncRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ctbotp.helper.CtTrackerTypes;
import kd.bos.service.ctbotp.save.lk.CtBotpRouteManage;
import kd.bos.service.ctbotp.utils.CtBotpApiUtils;
import kd.bos.servicehelper.CtConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.collections.MapUtils;

public class CtBillLkAddServiceImpl implements ICtBillLkAddService {
    private Log log = LogFactory.getLog(CtBillLkAddServiceImpl.class);
    private static final String BOS_MSERVICE_BOTP = "bos-mservice-ctbotp";
    /**
     * Only its target entity key is read, by addTc, to find the tracker entity types.
     */
    private SyncRoute syncRoute;
    /**
     * The same object is posted upstream and handed to CtBotpRouteManage, so both sides record
     * identical bill id pairs.
     */
    private CtSyncRouteArgs ctSyncRouteArgs;
    /**
     * init only ever appends to this list, one entry per link item in input order, and it is never
     * cleared.
     */
    private List<CtBillTcLk> ctBillTcLks = new ArrayList<>(16);
    @Override
    public void init(CtAddLinkArgs ctAddLinkArgs) {
        // Rejecting null arguments or an empty item list here means no state is built, so there is
        // never an empty tracker batch or route list.
        if (ctAddLinkArgs == null || CollectionUtils.isEmpty(ctAddLinkArgs.getCtLinkItems())){
            throw new KDBizException(ResManager.loadKDString("传入参数为空",
                    "CtBillLkAddServiceImpl_1", BOS_MSERVICE_BOTP, new Object[0]));
        }
        // The two route objects take only header fields; the loop then turns each link item into
        // its own tracker record.
        initUpSyncRouteArgs(ctAddLinkArgs);
        initSyncRoute(ctAddLinkArgs);
        for (CtLinkItem ctLinkItem : ctAddLinkArgs.getCtLinkItems()) {
            initCtBillTcLks(ctAddLinkArgs, ctLinkItem);
        }
    }

    @Override
    public void addUpTenantSyncRoute() {
        // The post goes to the source (upstream) tenant and account, whereas the down-tenant
        // implementation posts to the target.
        String result = CtBotpApiUtils.post(ctSyncRouteArgs.getStenantCode(), ctSyncRouteArgs.getsAccountId(),
                CtApiUrlEnum.ADDSYNCROUTE, SerializationUtils.toJsonString(ctSyncRouteArgs));
        if (StringUtils.isEmpty(result)){
            throw new KDBizException(ResManager.loadKDString("调用维护上游同步路线接口异常，返回结果为空",
                    "CtBillLkAddServiceImpl_3", BOS_MSERVICE_BOTP, new Object[0]));
        }
        Map<String, Object> openApiResult = SerializationUtils.fromJsonString(result, Map.class);
        if (MapUtils.isEmpty(openApiResult)){
            throw new KDBizException(ResManager.loadKDString("调用维护上游同步路线接口异常，返回结果为空",
                    "CtBillLkAddServiceImpl_3", BOS_MSERVICE_BOTP, new Object[0]));
        }
        // 接口返回错误信息则直接转换为异常抛出
        String errorMsg = null;
        // A non-"0" errorCode is thrown with the remote message, or with a formatted message
        // containing the code when the message is blank.
        if (!openApiResult.get("errorCode").equals("0")) {
            Object message = openApiResult.get("message");
            if (StringUtils.isNotBlank(message)) {
                errorMsg = message.toString();
            } else {
                errorMsg = String.format(
                        ResManager.loadKDString("调用维护上游同步路线接口异常，请查看日志。错误码：%s",
                                "CtBillLkAddServiceImpl_0", BOS_MSERVICE_BOTP,
                                new Object[0]),
                        openApiResult.get("errorCode"));
            }
            throw new KDBizException(errorMsg);
        }

        // Even with errorCode "0", a non-blank data field is treated as error text. For example,
        // {"errorCode":"0","data":"x"} throws "x", so success needs an empty or blank data field.
        Object data = openApiResult.get("data");
        if (StringUtils.isNotBlank(data)){
            throw new KDBizException(data.toString());
        }
    }
    @Override
    public void addSyncRoute() {
        // Runs only after the upstream call accepted the route, and uses the same arguments that
        // were posted.
        CtBotpRouteManage.addAllRoute(ctSyncRouteArgs);
    }

    @Override
    public void addTc() {
        // The cast requires the target entity key to name a bill entity type; tracker types are
        // derived from that bill's metadata.
        BillEntityType billEntityType = (BillEntityType)EntityMetadataCache
            .getDataEntityType(this.syncRoute.gettEntityKey());
        CtTrackerTypes ctTrackerTypes = CtTrackerTypes.buildTrackerTypes(billEntityType);
        List<DynamicObject> dynamicObjects = buildTcLkDynamics(ctBillTcLks,ctTrackerTypes);
        // requiresNew gives the save its own transaction, separate from any transaction the caller
        // has open. Its rollback covers only the tracker rows, not the upstream post made earlier
        // in operateAdd.
        try (
                TXHandle h = TX.requiresNew();
        ) {
            try {
                SaveServiceHelper.save(ctTrackerTypes.getEntryTrackerType(), dynamicObjects.toArray(new DynamicObject[0]));
            } catch (Throwable e) {
                // On any Throwable the handle is marked for rollback before rethrowing, so closing
                // it discards every row in the batch rather than keeping some of them.
                h.markRollback();
                throw e;
            }
        }
    }

    @Override
    public void operateAdd() {
        // The upstream call comes first, so an upstream rejection throws before any local route or
        // tracker row is written.
        addUpTenantSyncRoute();
        addSyncRoute();
        addTc();
    }

    /**
     * Each link item yields one source/target bill id pair, and repeats are kept. For example,
     * items (100→200) and (100→201) give two pairs sharing source bill 100.
     */
    private void initUpSyncRouteArgs(CtAddLinkArgs ctAddLinkArgs) {
        CtSyncRouteArgs ctSyncRouteArg = new CtSyncRouteArgs();
        ctSyncRouteArg.setStenantCode(ctAddLinkArgs.getsTenantCode());
        ctSyncRouteArg.setsAccountId(ctAddLinkArgs.getsAccountId());
        ctSyncRouteArg.setsEntityKey(ctAddLinkArgs.getsEntityKey());
        ctSyncRouteArg.setTtenantCode(ctAddLinkArgs.gettTenantCode());
        ctSyncRouteArg.settAccountId(ctAddLinkArgs.gettAccountId());
        ctSyncRouteArg.settEntityKey(ctAddLinkArgs.gettEntityKey());
        ctSyncRouteArg.setStenantCode(ctAddLinkArgs.getsTenantCode());
        List<CtBillIdLink> ctBillIdLinks = new ArrayList<>(16);
        for (CtLinkItem ctLinkItem : ctAddLinkArgs.getCtLinkItems()) {
            CtBillIdLink ctBillIdLink = new CtBillIdLink();
            ctBillIdLink.setsBillId(ctLinkItem.getsBillId());
            ctBillIdLink.settBillId(ctLinkItem.gettBillId());
            ctBillIdLinks.add(ctBillIdLink);
        }
        ctSyncRouteArg.setBillIdLinks(ctBillIdLinks);
        ctSyncRouteArgs = ctSyncRouteArg;
    }

    /**
     * No bill ids are carried here; addTc uses it only for the target entity key.
     */
    private void initSyncRoute(CtAddLinkArgs ctAddLinkArgs) {
        SyncRoute syncRoute = new SyncRoute();
        syncRoute.setStenantCode(ctAddLinkArgs.getsTenantCode());
        syncRoute.setsAccountId(ctAddLinkArgs.getsAccountId());
        syncRoute.setsEntityKey(ctAddLinkArgs.getsEntityKey());
        syncRoute.setTtenantCode(ctAddLinkArgs.gettTenantCode());
        syncRoute.settAccountId(ctAddLinkArgs.gettAccountId());
        syncRoute.settEntityKey(ctAddLinkArgs.gettEntityKey());
        syncRoute.setStenantCode(ctAddLinkArgs.getsTenantCode());
        this.syncRoute =  syncRoute;
    }

    /**
     * Header fields (tenant, account, entity key, table id) come from the arguments. Link entity,
     * link table, bill id and row id come from the item.
     */
    private void initCtBillTcLks(CtAddLinkArgs ctAddLinkArgs, CtLinkItem ctLinkItem) {
        CtBillTcLk ctBillTcLk = new CtBillTcLk();
        ctBillTcLk.setsTenantCode(ctAddLinkArgs.getsTenantCode());
        ctBillTcLk.setsAccountId(ctAddLinkArgs.getsAccountId());
        ctBillTcLk.setsEntityKey(ctAddLinkArgs.getsEntityKey());
        ctBillTcLk.setsTableId(ctAddLinkArgs.getsTableId());
        ctBillTcLk.setsLkEntityKey(ctLinkItem.getsLkEntityKey());
        ctBillTcLk.setsLkTableId(ctLinkItem.getsLkTableId());
        ctBillTcLk.setsBillId(ctLinkItem.getsBillId());
        ctBillTcLk.setsId(ctLinkItem.getsId());
        ctBillTcLk.settTenantCode(ctAddLinkArgs.gettTenantCode());
        ctBillTcLk.settAccountId(ctAddLinkArgs.gettAccountId());
        ctBillTcLk.settEntityKey(ctAddLinkArgs.gettEntityKey());
        // The target entry key is that of the target row's table.
        TableDefine tLkTable = ctLinkItem.gettLkTableId() == null ? null : CtConvertMetaServiceHelper.loadTableDefine(ctLinkItem.gettLkTableId());
        // When the item has no target link table id, or no table define is loaded for it, the
        // source link entity key is reused. For example, a table id whose define has entity key
        // "entry_b" gives "entry_b", while a null id copies sLkEntityKey.
        ctBillTcLk.settLkEntityKey(tLkTable == null ? ctLinkItem.getsLkEntityKey() : tLkTable.getEntityKey());
        ctBillTcLk.settBillId(ctLinkItem.gettBillId());
        ctBillTcLk.settId(ctLinkItem.gettId());
        // The target table id is taken from the header, while the target link table id just below
        // is taken from the item.
        ctBillTcLk.settTableId(ctAddLinkArgs.gettTableId());
        ctBillTcLk.settLkTableId(ctLinkItem.gettLkTableId());
        ctBillTcLks.add(ctBillTcLk);
    }

    /**
     * Builds one row of the entry tracker type per record, copying all sixteen link fields through
     * the property accessors from CtTrackerTypes.
     */
    private List<DynamicObject> buildTcLkDynamics(List<CtBillTcLk> ctBillTcLks,CtTrackerTypes ctTrackerTypes) {
        List<DynamicObject> dynamicObjects = new ArrayList<>(16);
        DynamicObject row;
        for (CtBillTcLk ctBillTcLk : ctBillTcLks) {
            row = new DynamicObject(ctTrackerTypes.getEntryTrackerType());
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
            // Each row is stamped when it is built, not when it is saved, so rows in one batch can
            // carry slightly different times.
            ctTrackerTypes.getTc_createTimeProp().setValueFast(row, new Date());
            dynamicObjects.add(row);
        }
        // The returned rows keep the order of ctBillTcLks and are never empty, because init
        // requires at least one item.
        return dynamicObjects;
    }
}
