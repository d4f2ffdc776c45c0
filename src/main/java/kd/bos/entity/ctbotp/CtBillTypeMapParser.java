package kd.bos.entity.ctbotp;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import lombok.Getter;

/**
 * Works out the target bill types a source bill type may become, by the rule's bill type maps.
 */
@Getter
public class CtBillTypeMapParser {
    private List<Long> outBillTypeIds = new ArrayList<>();
    private boolean cannotPushAnyOne;

    /**
     * Without maps every target bill type is allowed. Otherwise the maps of the source type (or of
     * any type) give the target types; a map marked "cannot push" forbids the push. No matching
     * map leaves no target type.
     */
    public void tryGetTargetBillTypeIds(CtBillTypeMapPolicy policy, Long srcBillTypeId, DynamicObject[] targetBillTypes,
                                        Object syncNode) {
        outBillTypeIds = new ArrayList<>();
        cannotPushAnyOne = false;
        List<Long> allTargetIds = new ArrayList<>();
        if (targetBillTypes != null) {
            for (DynamicObject billType : targetBillTypes) {
                allTargetIds.add(Long.valueOf(String.valueOf(billType.getPkValue())));
            }
        }
        if (policy == null || policy.getItems() == null || policy.getItems().isEmpty()) {
            outBillTypeIds.addAll(allTargetIds);
            return;
        }
        Set<Long> ids = new LinkedHashSet<>();
        for (CtBillTypeMapItem item : policy.getItems()) {
            if (!isAny(item.getSourceBillTypeId()) && !item.getSourceBillTypeId().equals(srcBillTypeId)) {
                continue;
            }
            if (item.isCannotPush()) {
                cannotPushAnyOne = true;
                return;
            }
            if (isAny(item.getTargetBillTypeId())) {
                ids.addAll(allTargetIds);
            } else {
                ids.add(item.getTargetBillTypeId());
            }
        }
        outBillTypeIds.addAll(ids);
    }

    private static boolean isAny(Long id) {
        return id == null || id == 0L;
    }
}
