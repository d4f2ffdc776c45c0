// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.ValueConverter;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.AbstractRefProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;

/**
 * Entity metadata, read from JSON files "metadata/<number>.json" on the classpath and in the
 * folders of the setting ctbotp.metadata.dirs (comma separated), or registered from code; built
 * once per entity and kept.
 */
public class EntityMetadataCache {

    private static final String PROPERTY_PACKAGE = "kd.bos.entity.property.";
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<Long, TableDefine> TABLES = new ConcurrentHashMap<>();

    /** The entity type, or null for a blank number or an entity without metadata. */
    public static MainEntityType getDataEntityType(String number) {
        if (number == null || number.trim().isEmpty()) {
            return null;
        }
        MainEntityType type = TYPES.get(number);
        if (type == null) {
            JSONObject def = readDefinition(number);
            if (def == null) {
                return null;
            }
            MainEntityType built = build(def);
            type = TYPES.putIfAbsent(number, built);
            if (type == null) {
                type = built;
            }
        }
        return type;
    }

    /** A copy of the entity type that the caller may change (null for an unknown entity). */
    public static MainEntityType getDataEntityTypeNoCache(String number) {
        MainEntityType type = getDataEntityType(number);
        return type == null ? null : (MainEntityType) type.copyType(null);
    }

    /** A copy of the entity type with only the named fields (see EntityType.getSubEntityType); null for an unknown entity. */
    public static MainEntityType getSubDataEntityType(String number, Collection<String> fieldNames) {
        MainEntityType type = getDataEntityType(number);
        return type == null ? null : type.getSubEntityType(fieldNames);
    }

    private static MainEntityType require(String number) {
        MainEntityType type = getDataEntityType(number);
        if (type == null) {
            throw new KDBizException("Entity metadata not found: " + number);
        }
        return type;
    }

    /** Registers a type built in code (it replaces any type of that name). */
    public static void registerDataEntityType(MainEntityType type) {
        TYPES.put(type.getName(), type);
    }

    /** Forgets the built types (metadata files are read again when next asked). */
    public static void clear() {
        TYPES.clear();
    }

    public static Operations getDataEntityOperations(String number) {
        return new Operations(require(number).getOperations());
    }

    /** The operation's metadata map ("key", "type", "name", "parameter", "validations", ...), or null. */
    public static Map<String, Object> getDataEntityOperate(String number, String opKey) {
        return getDataEntityOperations(number).getOperation(opKey);
    }

    /** The table of an entity (the head under the entity number, or an entry under its key). */
    public static TableDefine loadTableDefine(String entityNumber, String entityKey) {
        MainEntityType type = require(entityNumber);
        String key = entityKey == null || entityKey.isEmpty() ? entityNumber : entityKey;
        EntityType entity = type.getAllEntities().get(key);
        if (entity == null) {
            throw new KDBizException("Entity " + entityNumber + " has no entity " + key);
        }
        TableDefine table = new TableDefine(tableId(entityNumber, key), entityNumber, key, entity.getAlias());
        TABLES.put(table.getTableId(), table);
        return table;
    }

    /** The table of a table id; ids of entities not asked for yet are found by going through all metadata. */
    public static TableDefine loadTableDefine(Long tableId) {
        TableDefine table = TABLES.get(tableId);
        if (table == null) {
            for (String number : getEntityNumbers()) {
                try {
                    for (String key : require(number).getAllEntities().keySet()) {
                        loadTableDefine(number, key);
                    }
                } catch (RuntimeException e) {
                    // an entity whose metadata cannot be built has no tables to find
                }
            }
            table = TABLES.get(tableId);
        }
        return table;
    }

    /** A stable id of (entity number, entity key): the same in every process. */
    private static long tableId(String entityNumber, String entityKey) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5")
                    .digest((entityNumber + "." + entityKey).toLowerCase().getBytes(StandardCharsets.UTF_8));
            long id = 0;
            for (int i = 0; i < 6; i++) {
                id = (id << 8) | (hash[i] & 0xff);
            }
            return id == 0 ? 1 : id;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The numbers of all entities with a metadata file, and of those registered. */
    public static Set<String> getEntityNumbers() {
        Set<String> numbers = new TreeSet<>(TYPES.keySet());
        for (File dir : metadataDirs()) {
            File[] files = dir.listFiles((d, n) -> n.endsWith(".json"));
            if (files != null) {
                for (File file : files) {
                    numbers.add(file.getName().substring(0, file.getName().length() - 5));
                }
            }
        }
        try {
            Enumeration<URL> roots = classLoader().getResources("metadata");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    File[] files = new File(root.toURI()).listFiles((d, n) -> n.endsWith(".json"));
                    if (files != null) {
                        for (File file : files) {
                            numbers.add(file.getName().substring(0, file.getName().length() - 5));
                        }
                    }
                } else if ("jar".equals(root.getProtocol())) {
                    JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                        String n = e.nextElement().getName();
                        if (n.startsWith("metadata/") && n.endsWith(".json") && n.indexOf('/', 9) < 0) {
                            numbers.add(n.substring(9, n.length() - 5));
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot list the metadata files", e);
        }
        return numbers;
    }

    private static List<File> metadataDirs() {
        List<File> dirs = new java.util.ArrayList<>();
        String setting = System.getProperty("ctbotp.metadata.dirs");
        if (setting != null) {
            for (String dir : setting.split(",")) {
                if (!dir.trim().isEmpty()) {
                    dirs.add(new File(dir.trim()));
                }
            }
        }
        return dirs;
    }

    private static ClassLoader classLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : EntityMetadataCache.class.getClassLoader();
    }

    private static JSONObject readDefinition(String number) {
        try {
            for (File dir : metadataDirs()) {
                File file = new File(dir, number + ".json");
                if (file.isFile()) {
                    return JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = classLoader().getResourceAsStream("metadata/" + number + ".json")) {
                return in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the metadata of " + number, e);
        }
    }

    // ---- building a type from its definition ----

    private static MainEntityType build(JSONObject def) {
        String number = def.getString("number");
        String kind = def.getString("type");
        MainEntityType type;
        if ("bill".equals(kind)) {
            BillEntityType bill = new BillEntityType(number);
            bill.setBillNo(def.getString("billNo"));
            bill.setBillStatus(def.getString("billStatus"));
            bill.setBillType(def.getString("billType"));
            bill.setMainOrg(def.getString("mainOrg"));
            type = bill;
        } else if ("basedata".equals(kind)) {
            BasedataEntityType basedata = new BasedataEntityType(number);
            if (def.containsKey("numberProp")) {
                basedata.setNumberProperty(def.getString("numberProp"));
            }
            if (def.containsKey("nameProp")) {
                basedata.setNameProperty(def.getString("nameProp"));
            }
            basedata.setMasteridPropName(def.getString("masterid"));
            basedata.setMasteridType(def.getIntValue("masteridType"));
            type = basedata;
        } else {
            type = new MainEntityType(number);
        }
        type.setDisplayName(new LocaleString(def.getString("name") == null ? number : def.getString("name")));
        type.setAlias(def.getString("table") == null ? "t_" + number : def.getString("table"));
        type.setAppId(def.getString("appId"));
        type.setDBRouteKey(def.getString("dbRouteKey") == null ? "sys" : def.getString("dbRouteKey"));
        addPrimaryKey(type, def, "fid");
        addProperties(number, type, def.getJSONArray("properties"));
        addEntries(number, type, def.getJSONArray("entries"), 1);
        List<Map<String, Object>> operations = new java.util.ArrayList<>();
        JSONArray ops = def.getJSONArray("operations");
        if (ops != null) {
            for (int i = 0; i < ops.size(); i++) {
                operations.add(operation(ops.getJSONObject(i)));
            }
        }
        type.setOperations(operations);
        return type;
    }

    /** The operation map: the definition, plus "parameter" {"statusProp", "value"} from statusField/statusValue. */
    private static Map<String, Object> operation(JSONObject def) {
        Map<String, Object> op = new LinkedHashMap<>(def);
        Map<String, Object> parameter = new LinkedHashMap<>();
        if (def.get("parameter") instanceof Map) {
            parameter.putAll(def.getJSONObject("parameter"));
        }
        if (def.containsKey("statusField")) {
            parameter.putIfAbsent("statusProp", def.getString("statusField"));
        }
        if (def.containsKey("statusValue")) {
            parameter.putIfAbsent("value", def.getString("statusValue"));
        }
        op.put("parameter", parameter);
        return op;
    }

    private static void addPrimaryKey(EntityType type, JSONObject def, String defaultAlias) {
        PKFieldProp pk = new PKFieldProp("string".equalsIgnoreCase(def.getString("pkType")));
        pk.setName(def.getString("pk") == null ? "id" : def.getString("pk"));
        pk.setAlias(def.getString("pkAlias") == null ? defaultAlias : def.getString("pkAlias"));
        type.registerSimpleProperty(pk);
    }

    private static void addEntries(String number, EntityType owner, JSONArray entries, int level) {
        if (entries == null) {
            return;
        }
        for (int i = 0; i < entries.size(); i++) {
            JSONObject def = entries.getJSONObject(i);
            String name = def.getString("name");
            String kind = def.getString("kind") == null ? (level == 1 ? "EntryProp" : "SubEntryProp") : def.getString("kind");
            EntryProp prop = (EntryProp) newInstance(kind.contains(".") ? kind : PROPERTY_PACKAGE + kind);
            String simpleKind = prop.getClass().getSimpleName();
            EntryType entry = (EntryType) newInstance(
                    "kd.bos.entity." + simpleKind.substring(0, simpleKind.length() - "Prop".length()) + "Type");
            entry.setName(name);
            entry.setParent(owner);
            entry.setDisplayName(new LocaleString(caption(def)));
            entry.setAlias(def.getString("table") == null ? "t_" + number + "_" + name : def.getString("table"));
            entry.setDBRouteKey(owner.getDBRouteKey());
            entry.setMustInput(def.getBooleanValue("mustInput"));
            addPrimaryKey(entry, def, level == 1 ? "fentryid" : "fsubentryid");
            String seq = def.getString("seq") == null ? "seq" : def.getString("seq");
            IntegerProp seqProp = new IntegerProp();
            seqProp.setName(seq);
            seqProp.setAlias("fseq");
            seqProp.setConvertTote(false);
            entry.registerSimpleProperty(seqProp);
            addProperties(number, entry, def.getJSONArray("properties"));
            addEntries(number, entry, def.getJSONArray("entries"), level + 1);
            prop.setName(name);
            prop.setAlias(entry.getAlias());
            prop.setDisplayName(entry.getDisplayName());
            prop.setItemType(entry);
            owner.registerCollectionProperty(prop);
        }
    }

    private static String caption(JSONObject def) {
        String caption = def.getString("caption");
        return caption == null ? def.getString("name") : caption;
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className, true, classLoader()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("Unknown metadata class: " + className);
        }
    }

    private static void addProperties(String number, EntityType type, JSONArray props) {
        if (props == null) {
            return;
        }
        for (int i = 0; i < props.size(); i++) {
            JSONObject def = props.getJSONObject(i);
            String kind = def.getString("kind");
            DynamicProperty prop = (DynamicProperty) newInstance(kind.contains(".") ? kind : PROPERTY_PACKAGE + kind);
            String name = def.getString("name");
            prop.setName(name);
            prop.setAlias(def.getString("alias") == null ? name : def.getString("alias"));
            prop.setDisplayName(new LocaleString(caption(def)));
            prop.setMustInput(def.getBooleanValue("mustInput"));
            if (def.containsKey("convertTote")) {
                prop.setConvertTote(def.getBooleanValue("convertTote"));
            }
            if (def.containsKey("default")) {
                prop.setDefaultValue(ValueConverter.convert(def.get("default"), prop.getPropertyType()));
            }
            if (prop instanceof DecimalProp) {
                if (def.containsKey("scale")) {
                    ((DecimalProp) prop).setScale(def.getIntValue("scale"));
                }
                ((DecimalProp) prop).setControlPropName(def.getString("controlPropName"));
            }
            if (prop instanceof ItemClassTypeProp) {
                ItemClassTypeProp typeProp = (ItemClassTypeProp) prop;
                JSONArray items = def.getJSONArray("items");
                for (int j = 0; items != null && j < items.size(); j++) {
                    JSONObject item = items.getJSONObject(j);
                    typeProp.getComboItems().add(new ValueMapItem(item.getString("value"), new LocaleString(item.getString("name"))));
                    typeProp.getItemTypes().put(item.getString("value"), item.getString("value"));
                }
                typeProp.setBaseEntityIds(String.join(",", typeProp.getItemTypes().keySet()));
            }
            if (prop instanceof MulBasedataProp) {
                MulBasedataProp mul = (MulBasedataProp) prop;
                if (def.containsKey("baseEntity")) {
                    mul.setBaseEntityId(def.getString("baseEntity"));
                }
                mul.setOrgProp(def.getString("orgProp"));
                mul.setAlias(def.getString("table") == null ? "t_" + number + "_" + name : def.getString("table"));
                mul.initItemType();
                type.registerCollectionProperty(mul);
                continue;
            }
            if (prop instanceof AbstractRefProp) {
                addReference(type, def, prop);
                continue;
            }
            type.registerSimpleProperty((DynamicSimpleProperty) prop);
        }
    }

    /** A basedata or bill reference and its id property; the reference's column (alias) holds the id. */
    private static void addReference(EntityType type, JSONObject def, DynamicProperty prop) {
        String name = prop.getName();
        AbstractRefProp ref = (AbstractRefProp) prop;
        ref.setBaseEntityId(def.getString("baseEntity"));
        ref.setOrgProp(def.getString("orgProp"));
        if (def.containsKey("displayProp")) {
            ref.setDisplayProp(def.getString("displayProp"));
        }
        if (prop instanceof BasedataProp) {
            BasedataProp bd = (BasedataProp) prop;
            if (def.containsKey("numberProp")) {
                bd.setNumberProp(def.getString("numberProp"));
            }
            if (bd instanceof OrgProp) {
                ((OrgProp) bd).setOrgFunc(def.getString("orgFunc"));
            }
            if (bd instanceof ItemClassProp) {
                ((ItemClassProp) bd).setTypePropName(def.getString("typeProp"));
            }
            if (bd instanceof FlexProp) {
                ((FlexProp) bd).setBasePropertyKey(def.getString("baseProp"));
                ((FlexProp) bd).setFlexTypeId(def.getIntValue("flexTypeId"));
            }
        }
        DynamicSimpleProperty idProp = "string".equalsIgnoreCase(def.getString("refIdType")) ? new TextProp() : new LongProp();
        idProp.setName(def.getString("refIdProp") == null ? name + "_id" : def.getString("refIdProp"));
        idProp.setAlias(prop.getAlias());
        idProp.setConvertTote(false);
        type.registerComplexProperty((DynamicComplexProperty) prop);
        type.registerSimpleProperty(idProp);
        ((DynamicComplexProperty) prop).setRefIdProp(idProp);
    }
}
