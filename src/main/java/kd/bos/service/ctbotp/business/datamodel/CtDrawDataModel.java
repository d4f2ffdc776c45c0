/*
 * A form data model whose data entity is set from outside: draw installs a prepared object and
 * drops the held repository, while reference loading comes from CtDynamicFormModelProxy.
 */
package kd.bos.service.ctbotp.business.datamodel;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class CtDrawDataModel extends CtDynamicFormModelProxy {
    public CtDrawDataModel(String entityNumber, String pageId, Map<Class<?>, Object> services) {
        super(entityNumber, pageId, services);
    }

    public CtDrawDataModel(MainEntityType dt) {
        super(dt);
    }

    public void draw(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        //清除数据仓库
        repository = null;
    }
}
