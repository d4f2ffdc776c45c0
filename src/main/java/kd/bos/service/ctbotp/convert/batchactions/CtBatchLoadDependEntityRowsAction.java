/*
 * Batch variant of the depend-entity loading action: it overrides the parent's hooks so that
 * filters, anchor rows and loaded rows all go through the batch context. Anchor rows come from the
 * source rows group root when the anchor is the link entity map. Otherwise they are depend rows
 * that an earlier load stored in the batch context under that anchor's map.
 */
package kd.bos.service.ctbotp.convert.batchactions;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ctbotp.convert.CtConvertContext;
import kd.bos.service.ctbotp.convert.CtConvertResultManager;
import kd.bos.service.ctbotp.convert.actions.CtLoadDependEntityRowsAction;
import kd.bos.service.ctbotp.convert.compiler.CtDependEntityMap;
import kd.bos.service.ctbotp.convert.compiler.CtLinkEntityMap;

public class CtBatchLoadDependEntityRowsAction extends CtLoadDependEntityRowsAction {

	public CtBatchLoadDependEntityRowsAction(CtConvertContext context, CtConvertResultManager resultManager) {
		super(context, resultManager);
	}

	@Override
	public void setProcess() {

	}

	@Override
	protected QFilter[] compileQFilter(CtDependEntityMap entityMap) {
		return entityMap.compileBatchQFilter(batchContext);
	}

	@Override
	protected List<DynamicObject> getTargetAnchorSourceRows(CtDependEntityMap entityMap) {
		if (entityMap.getTargetAnchorEntityMap() instanceof CtLinkEntityMap) {
			return batchContext.getSourceRowsGroupRoot().getSourceRows();
		} else {
			return batchContext.getDependEntitySourceRows(entityMap.getTargetAnchorEntityMap());
		}
	}

	@Override
	protected void setSourceRows(CtDependEntityMap entityMap, List<DynamicObject> sourceRows) {
		batchContext.addDependEntitySourceRows(entityMap, sourceRows);
	}
}
