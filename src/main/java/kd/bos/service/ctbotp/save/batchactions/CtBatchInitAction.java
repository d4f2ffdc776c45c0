/*
 * Prepares the batch context for a batch push save by walking the incoming data entities once. For
 * each entity it gathers the source bill ids from its billhead_lk link rows and records them in
 * the context's bill-id map. It then files the entity id under first-batch, last-batch or
 * non-first maps. Target head objects for non-first entities are read once and cached, so later
 * actions such as the object conversion reuse them instead of querying again. It must run before
 * any action that reads the first map, last map or head cache.
 */
package kd.bos.service.ctbotp.save.batchactions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.entity.ctbotp.CtDataEntityField;
import kd.bos.entity.ctbotp.save.CtSaveBacthContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.datamanager.IDataManager;
import kd.bos.service.ctbotp.save.CtSaveContext;
import kd.bos.service.ctbotp.save.CtSaveResultManager;
import kd.bos.service.ctbotp.save.actions.AbstractCtSaveAction;
import kd.bos.util.CollectionUtils;

import org.apache.commons.collections.MapUtils;

/**
 * Description 批量下推初始化上下文信息
 *
 */
public class CtBatchInitAction extends AbstractCtSaveAction {
    private static final Log log = LogFactory.getLog(CtBatchInitAction.class);

    private static final String BOS_MSERVICE_OPERATION = "bos-mservice-ctbotp";

    public CtBatchInitAction(CtSaveContext context, CtSaveResultManager ctSaveResultManager) {
        super(context, ctSaveResultManager);
    }

    @Override
    protected void doAction() {
        super.doAction();

        List<CtDataEntity> ctDataEntities = context.getCtSaveArgs().getData();

        CtSaveBacthContext ctSaveBacthContext = new CtSaveBacthContext();
        context.setCtSaveBacthContext(ctSaveBacthContext);
        Map<Long, List<Long>> firstMap = new HashMap<>();
        Map<Long, List<Long>> lastMap = new HashMap<>();
        Map<Long, List<Long>> notFirstMap = new HashMap<>();
        for (CtDataEntity ctDataEntity : ctDataEntities){

            List<Long> sBillIds = getSBillIds(ctDataEntity);

            // 存入billIdMaps
            context.getBillIdMaps().put(ctDataEntity.getId(),new HashSet<>(sBillIds));

            // An entity can land in two maps: a single-batch bill with isFirstBatch true and no
            // next batch goes into both firstMap and lastMap.
            if(ctDataEntity.isFirstBatch()){
                // 首批的
                firstMap.put(ctDataEntity.getId(),sBillIds);
            }else{
                notFirstMap.put(ctDataEntity.getId(),sBillIds);
            }

            if(!ctDataEntity.isExistNextBatch()){
                // 没有下一批的，即末批
                lastMap.put(ctDataEntity.getId(),sBillIds);
            }
        }
        // notFirstMap itself is not stored; only its keys are used to load the head cache below.
        ctSaveBacthContext.setFirstMap(firstMap);
        ctSaveBacthContext.setLastMap(lastMap);


        // 非首批数据的目标端单据，后续操作需要使用，放入缓存中，避免重复读取db
        if(MapUtils.isNotEmpty(notFirstMap)){
            Map<Object, DynamicObject> headOb = loadHead(notFirstMap.keySet().toArray(new Object[0]));
            ctSaveBacthContext.setHeadOb(headOb);
        }

    }

    /**
     * 查询非首批数据的目标端对象，缓存
     */
    private Map<Object, DynamicObject> loadHead(Object[] pkIds) {

        IDataManager dataManager = DataManagerUtils.getDataManager(this.getContext().getTargetMainType());
        // Only header fields are read, keyed by the target entity ids; a null or empty read yields
        // an empty map.
        dataManager.setSelectHeadOnly(true);
        Object[] objs = dataManager.read(pkIds);
        if (objs == null || objs.length == 0) {
            return new HashMap<>(0);
        }


        // References of the read headers are filled in through a cache-backed loader before the
        // objects are indexed by primary key.
        CachedLoadReferenceObjectManager manager = new CachedLoadReferenceObjectManager(this.getContext().getTargetMainType(), false);
        manager.Load(objs);

        Map<Object, DynamicObject> map = new HashMap<>(objs.length);
        for (Object obj : objs) {
            DynamicObject o = (DynamicObject) obj;
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    private List<Long> getSBillIds(CtDataEntity ctDataEntity){

        List<CtDataEntity> ctDataEntities = ctDataEntity.getChildEntity("billhead_lk");
        List<Long> billIds = new ArrayList<>();
        for (CtDataEntity ctLink : ctDataEntities) {
            if(CollectionUtils.isEmpty(ctLink.getFields())){
                continue;
            }
            for(CtDataEntityField ctDataEntityField : ctLink.getFields()){
                // Rows without fields are skipped, and only the sBillId field is parsed as a Long;
                // duplicates are kept in the returned list.
                if("sBillId".equals(ctDataEntityField.getName())){
                    Long sBillId = Long.valueOf(ctDataEntityField.getValue().getValue());
                    billIds.add(sBillId);
                }
            }
        }
        return billIds;
    }

}
