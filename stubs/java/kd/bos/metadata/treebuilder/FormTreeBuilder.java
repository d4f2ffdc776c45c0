// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Filter columns of an entity: one per field ({"fieldName", "fieldCaption", "entityKey"}); a
 * basedata field gives the columns "field.number" and "field.name" of the data it refers to.
 */
public class FormTreeBuilder {

    public static List<Map<String, Object>> buildFilterColumns(MainEntityType mainType, FilterFieldBuildOption option) {
        List<Map<String, Object>> cols = new ArrayList<>();
        Set<String> selected = option == null ? Set.of() : option.getSelectedEntity();
        for (EntityType entity : mainType.getAllEntities().values()) {
            if (!selected.isEmpty() && !selected.contains(entity.getName())) {
                continue;
            }
            Set<IDataEntityProperty> refIdProps = new HashSet<>();
            for (IDataEntityProperty prop : entity.getProperties()) {
                if (prop instanceof BasedataProp && ((BasedataProp) prop).getRefIdProp() != null) {
                    refIdProps.add(((BasedataProp) prop).getRefIdProp());
                } else if (prop instanceof MulBasedataProp && ((MulBasedataProp) prop).getRefIdProp() != null) {
                    refIdProps.add(((MulBasedataProp) prop).getRefIdProp());
                }
            }
            for (IDataEntityProperty prop : entity.getProperties()) {
                if (prop instanceof EntryProp || prop == entity.getPrimaryKey() || refIdProps.contains(prop)) {
                    continue;
                }
                String caption = caption(prop.getDisplayName(), prop.getName());
                String baseEntity = prop instanceof BasedataProp ? ((BasedataProp) prop).getBaseEntityId()
                        : prop instanceof MulBasedataProp ? ((MulBasedataProp) prop).getBaseEntityId() : null;
                MainEntityType baseType = baseEntity == null ? null : EntityMetadataCache.getDataEntityType(baseEntity);
                if (baseType instanceof BasedataEntityType) {
                    BasedataEntityType basedataType = (BasedataEntityType) baseType;
                    for (String sub : new String[]{basedataType.getNumberProperty(), basedataType.getNameProperty()}) {
                        IDataEntityProperty subProp = sub == null ? null : basedataType.findProperty(sub);
                        if (subProp != null) {
                            cols.add(col(prop.getName() + "." + sub,
                                    caption + "." + caption(subProp.getDisplayName(), sub), entity.getName()));
                        }
                    }
                } else {
                    cols.add(col(prop.getName(), caption, entity.getName()));
                }
            }
        }
        return cols;
    }

    private static String caption(LocaleString displayName, String name) {
        String text = displayName == null ? null : displayName.getLocaleValue();
        return text == null || text.isEmpty() ? name : text;
    }

    private static Map<String, Object> col(String fieldName, String caption, String entityKey) {
        Map<String, Object> col = new LinkedHashMap<>();
        col.put("fieldName", fieldName);
        col.put("fieldCaption", caption);
        col.put("entityKey", entityKey);
        return col;
    }
}
