/*
 * Collects the entity numbers a base-data property refers to: the name of its own entity type and,
 * where that type declares a master entity, the master's entity id.
 */
package kd.bos.service.ctbotp.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MasterBasedataProp;

public class BasedataPropUtil {

    /**
     * 解析出基础资料主实体
     * @param bdProp
     * @return
     */
    public static Set<String> parseMasterEntity(BasedataProp bdProp) {
        // A property whose complex type is not a BasedataEntityType yields an empty set, and the
        // set drops the master id if it equals the type's own name.
        Set<String> entityNumbers = new HashSet<>();
        if(bdProp.getComplexType() instanceof BasedataEntityType) {
            BasedataEntityType bdType=(BasedataEntityType) bdProp.getComplexType();
            entityNumbers.add(bdType.getName());
            // A second entry is added only for master id type 2 with a non-blank master property
            // name that resolves to a MasterBasedataProp.
            if (bdType.getMasteridType()==2 && StringUtils.isNotBlank(bdType.getMasteridPropName())) {
                IDataEntityProperty masterProp = bdType.findProperty(bdType.getMasteridPropName());
                if (masterProp instanceof MasterBasedataProp) {
                    entityNumbers.add(((MasterBasedataProp) masterProp).getBaseEntityId());
                }
            }
        }
        return entityNumbers;
    }

}
