/*
 * Base for the write-back sub-modules: it keeps the shared write-back context, offers an empty
 * doWriteBack for subclasses to override, and caches source entity types by table id.
 */
package kd.bos.service.ctbotp.track.wblogicunit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityType;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.service.ctbotp.track.CtWriteBackContext;
import kd.bos.service.ctbotp.track.bizentity.CtWRule;
import kd.bos.service.ctbotp.track.bizentity.CtWSRow;

/**
 * 回写服务：回写子模块抽象实现
 */
class AbstractCtCtWriteBackLogicUnit implements ICtWriteBackLogic {
    protected CtWriteBackContext writeBackContext;
    protected Map<Long, EntityType> srcEntityTypes = new HashMap<>();

    public AbstractCtCtWriteBackLogicUnit(CtWriteBackContext writeBackContext) {
        this.writeBackContext = writeBackContext;
    }

    @Override
    public void doWriteBack(RowDataModel rowDataModel, List<CtWRule> wRules) {
    }

    /**
     * 获取回写源单关联的实体类对象
     */
    protected EntityType getSrcEntityType(CtWSRow wsRow) {
        // The first call for a table id loads that table's definition and takes the entity with
        // its key from the source sub-main type; later calls reuse the cached value, while a null
        // result is not cached and is looked up again next time.
        return this.srcEntityTypes.computeIfAbsent(wsRow.getSId().getTableId(), key -> {
            TableDefine tableDefine = writeBackContext.getDbService().loadTableDefine(key);
            return writeBackContext.getSrcSubMainType().getAllEntities().get(tableDefine.getEntityKey());
        });
    }


}
