/*
 * Groups the link entity's source rows by a list of key values per row and stores the result back
 * on the link entity map held by the rule compiler. The group key builders, the base data property
 * info and the source field property map all come from that same link entity map, so it must
 * already hold source rows and field properties. If there are no source rows, nothing is added to
 * the group, but the group is still stored.
 */
package kd.bos.service.ctbotp.convert.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ctbotp.constants.CtPushProcessEnum;
import kd.bos.service.ctbotp.convert.CtConvertContext;
import kd.bos.service.ctbotp.convert.CtConvertResultManager;
import kd.bos.service.ctbotp.convert.compiler.CtLinkEntityMap;
import kd.bos.service.ctbotp.convert.group.CtSourceRowsGroup;
import kd.bos.service.ctbotp.convert.group.CtSourceRowsGroupKey;
import kd.bos.service.ctbotp.convert.group.CtSourceRowsGroupKeyBuilder;

/**
 * 分组源单数据
 */
public class CtGroupSourceRowsAction extends AbstractCtConvertAction {

    public CtGroupSourceRowsAction(CtConvertContext context, CtConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    public void setProcess() {
        this.resultManager.setCtPushProcessEnum(CtPushProcessEnum.CtGroupSourceRowsAction);
    }

    @Override
    protected void doAction() {
        super.doAction();

        CtLinkEntityMap linkEntityMap = ruleContext.getRuleCompiler().getLinkEntityMap();
        Map<String, DynamicProperty> fldPropertys = linkEntityMap.getSrcFldPropertys();

        // 当前明细表体数据分组匹配器
        int groupKeyCount = linkEntityMap.getSourceRowsGroupKeyBuilders().size();
        // All rows go into this single group object, and each row carries its own key list.
        CtSourceRowsGroup group = new CtSourceRowsGroup(null);
        // 循环源明细集合，获取源单值
        for (DynamicObject sourceRow : linkEntityMap.getSourceRows()) {
            // 取匹配器中每个分组Key值集合
            List<CtSourceRowsGroupKey> groupKeys = new ArrayList<>(groupKeyCount);
            // Builders are read by index, so each row's key list follows the builders' order. With
            // zero builders, every row is added with an empty key list.
            for (int i = 0; i < groupKeyCount; i++) {
                CtSourceRowsGroupKeyBuilder groupKeyBuilder = linkEntityMap.getSourceRowsGroupKeyBuilders().get(i);
                // Each key is computed from the row's values using the source field property map
                // and the base data property info.
                groupKeys.add(groupKeyBuilder.getFldValues(linkEntityMap.getBaseDataPropInfoMap(), fldPropertys, sourceRow));
            }
            group.addSourceRow(sourceRow, groupKeys);
        }

        // Sets the group on the shared link entity map, where any code reading the compiler's link
        // entity map will find it.
        linkEntityMap.setSourceRowsGroup(group);

    }

}
