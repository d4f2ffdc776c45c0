// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.form.operate.webapi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Builds the type of a flex field's data from the flex dimensions (rows of bos_flex_property:
 * flexfield, name, valuetype, valuesource): a basedata property named by flexfield, referring to
 * the valuesource entity (with its id in "flexfield_id"), or a text property for hand-typed
 * dimensions (valuetype 3). Every dimension there is belongs to the type.
 */
public class FlexEntityTypeReader {

    private final String entityNumber;

    public FlexEntityTypeReader(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public FlexEntityType read(FlexProp flexProp, BasedataProp basedataProp, DynamicObject basedataObj) {
        FlexEntityType type = new FlexEntityType(entityNumber + "_" + flexProp.getName() + "_flex");
        type.setDisplayName(flexProp.getDisplayName());
        PKFieldProp pk = new PKFieldProp();
        pk.setName("id");
        type.registerSimpleProperty(pk);
        for (DynamicObject dim : BusinessDataServiceHelper.load("bos_flex_property", "flexfield,name,valuetype,valuesource",
                new QFilter[0])) {
            String field = dim.getString("flexfield");
            LocaleString caption = new LocaleString(dim.getString("name"));
            if ("3".equals(dim.getString("valuetype"))) {
                TextProp text = new TextProp();
                text.setName(field);
                text.setDisplayName(caption);
                type.registerSimpleProperty(text);
                continue;
            }
            BasedataProp prop = new BasedataProp();
            prop.setName(field);
            prop.setDisplayName(caption);
            prop.setBaseEntityId(dim.getString("valuesource_id"));
            LongProp idProp = new LongProp();
            idProp.setName(field + "_id");
            type.registerComplexProperty(prop);
            type.registerSimpleProperty(idProp);
            prop.setRefIdProp(idProp);
        }
        return type;
    }
}
