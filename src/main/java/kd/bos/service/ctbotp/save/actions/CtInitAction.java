/*
 * Runs first in the save pipeline to index the incoming data. For each incoming data entity, it
 * stores the set of source bill IDs linked to it in the context, keyed by the entity's ID. It also
 * adds the ID of every entity flagged by isConver to the context's cover list.
 */
package kd.bos.service.ctbotp.save.actions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.entity.ctbotp.CtDataEntityField;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ctbotp.save.CtSaveContext;
import kd.bos.service.ctbotp.save.CtSaveResultManager;
import kd.bos.util.CollectionUtils;

public class CtInitAction extends AbstractCtSaveAction{

    private static final Log log = LogFactory.getLog(CtInitAction.class);

    private static final String BOS_MSERVICE_OPERATION = "bos-mservice-ctbotp";

    public CtInitAction(CtSaveContext context,
        CtSaveResultManager ctSaveResultManager) {
        super(context, ctSaveResultManager);
    }

    @Override
    protected void doAction() {
        super.doAction();

        List<CtDataEntity> ctDataEntities = context.getCtSaveArgs().getData();
        for (CtDataEntity ctDataEntity :ctDataEntities ){
            List<Long> sBillIds = getSBillIds(ctDataEntity);
            // Wrapping the list in a HashSet drops repeated source IDs, for example links giving
            // 5, 5, 7 store {5, 7}. An entity whose ID is already a key replaces the earlier set.
            context.getBillIdMaps().put(ctDataEntity.getId(),new HashSet<>(sBillIds));
            if (ctDataEntity.isConver()){
                context.getCoverTBillIds().add(ctDataEntity.getId());
            }
        }
    }

    /**
     * 获取一张原始单据关联的所有源单ID
     * @return 源单ID列表
     */
    private List<Long> getSBillIds(CtDataEntity ctDataEntity){
        // Source links are read from the "billhead_lk" child entities.
        List<CtDataEntity> ctDataEntities = ctDataEntity.getChildEntity("billhead_lk");
        List<Long> billIds = new ArrayList<>();

        for (CtDataEntity ctLink : ctDataEntities){
            // Skips a link that has no fields rather than failing on it.
            if (CollectionUtils.isEmpty(ctLink.getFields())){
                continue;
            }
            for (CtDataEntityField ctDataEntityField : ctLink.getFields()){
                // Only fields named exactly "sBillId" contribute. A link holding several such
                // fields adds each one.
                if ("sBillId".equals(ctDataEntityField.getName())){
                    // The field value must parse as a long, otherwise Long.valueOf throws
                    // NumberFormatException and the step fails.
                    Long sBillId = Long.valueOf(ctDataEntityField.getValue().getValue());
                    billIds.add(sBillId);
                }
            }
        }
        return billIds;
    }

}
