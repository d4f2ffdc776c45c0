/*
 * Resolves dotted field paths such as "entry.material.number" against an entity type, turns them
 * into readable captions, and builds the field tree shown for a bill. buildBillTreeNodes calls
 * buildFldTreeNodes, which creates one node per entity and field through BuildFldTreeNode, with
 * isMatchType deciding which fields qualify. Basedata and multi-basedata fields are then expanded
 * into the referenced type's fields, recursively for nested basedata, with each node id holding
 * its full dotted path. isSupportAutoBatch reads the static set invalidAutoBatchFldTypes, which
 * the static block fills once when the class loads.
 */
package kd.bos.service.ctbotp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.UserProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.service.ctbotp.utils.BasedataPropUtil;

/**
 * @Description 实体解析帮助类
 */
public class CtEntityParseHelper {

	/**
	 * Property classes that isSupportAutoBatch rejects; the check goes through isAssignableFrom,
	 * so subclasses of these classes are rejected too.
	 */
	private static HashSet<Class<?>> invalidAutoBatchFldTypes = new HashSet<Class<?>>();

	/**
	 * Resource project name passed to ResManager.loadKDString for every localized caption in this
	 * class.
	 */
	private static final String BOS_MSERVICE_CTBOTP = "bos-mservice-ctbotp";

	static {

		invalidAutoBatchFldTypes.add(DateTimeProp.class);
		invalidAutoBatchFldTypes.add(DateProp.class);
		invalidAutoBatchFldTypes.add(UserProp.class);

	}

	/**
	 * @param mainType
	 * @param fullPropName
	 * @return java.util.Map<java.lang.String,kd.bos.dataentity.metadata.IDataEntityProperty>
	 * @Description 根据全名找单据属性
	 */
	public static Map<String, IDataEntityProperty> findPropertys(EntityType mainType, String fullPropName) {
		// Insertion order follows the path, so the first entry is the first resolved segment,
		// which buildPropFullCaption relies on; a null value marks a segment that could not be
		// resolved. The map never comes back empty.
		Map<String, IDataEntityProperty> props = new LinkedHashMap<String, IDataEntityProperty>();
		// The entity's own name or "billhead" stands for the bill head and maps to the main type's
		// primary key under the given name.
		if (mainType.getName().equalsIgnoreCase(fullPropName)
				|| "billhead".equalsIgnoreCase(fullPropName)) {
			props.put(fullPropName, mainType.getPrimaryKey());
			return props;
		}

		IDataEntityProperty prop = null;
		// unknowKeys starts with every segment, and each resolved segment removes its head, so
		// whatever remains at the end is the unresolved tail.
		String[] keys = fullPropName.split("\\.");
		List<String> unknowKeys = new ArrayList<String>(10);
		for (int i = 0; i < keys.length; i++) {
			unknowKeys.add(keys[i]);
		}

		String key1 = keys[0];
		int nextKeyIndex = 1;

		// A single segment is recorded even when unresolved, with a null value, so unknowKeys is
		// cleared to avoid adding it twice.
		if (keys.length == 1) {
			prop = mainType.findProperty(key1);
			if (prop != null) {
				props.put(key1, prop);
			} else {
				props.put(key1, null);
			}

			unknowKeys.clear();

		} else if (keys.length > 1) {
			// If the first segment is unknown, the whole path becomes one null entry and nothing
			// else is looked up.
			prop = mainType.findProperty(key1);
			if (prop == null) {
				props.put(fullPropName, null);
				unknowKeys.clear();
			} else {
				props.put(key1, prop);
				unknowKeys.remove(0);

				// For an entry, the second segment is looked up on the main type, first by its
				// plain name and then as "entry.field"; if neither is found prop becomes null, the
				// later branches are skipped and the rest stays unresolved.
				String key2 = keys[nextKeyIndex];
				if (prop instanceof EntryProp) {
					prop = mainType.findProperty(key2);
					if (prop == null)
					{
						prop = mainType.findProperty(key1+"."+key2);
					}
					nextKeyIndex++;
					if (prop != null) {
						props.put(key2, prop);
						unknowKeys.remove(0);
					}
				}

				// A basedata reference is followed into its referenced type; the primary key name
				// is compared first, and other names go through findProperty. Example:
				// "entryentity.material.number" yields entries entryentity, material and number,
				// with nothing unresolved.
				if (prop instanceof BasedataProp && keys.length > nextKeyIndex) {

					key2 = keys[nextKeyIndex];
					nextKeyIndex++;

					BasedataProp bdProp1 = (BasedataProp) prop;
					MainEntityType baseEntityType1 = (MainEntityType) bdProp1.getComplexType();
					if (baseEntityType1.getPrimaryKey().getName().equals(key2))
					{
						prop = baseEntityType1.getPrimaryKey();
					}
					else
					{
						prop = baseEntityType1.findProperty(key2);
					}
					if (prop != null) {
						props.put(key2, prop);
						unknowKeys.remove(0);
					}

					// A second basedata level is followed once more; segments beyond it stay in
					// unknowKeys.
					if (prop instanceof BasedataProp && keys.length > nextKeyIndex) {

						String key3 = keys[nextKeyIndex];
						nextKeyIndex++;

						BasedataProp bdProp2 = (BasedataProp) prop;
						MainEntityType baseEntityType2 = (MainEntityType) bdProp2.getComplexType();
						if (baseEntityType2.getPrimaryKey().getName().equals(key3))
						{
							prop = baseEntityType2.getPrimaryKey();
						}
						else
						{
							prop = baseEntityType2.findProperty(key3);
						}
						if (prop != null) {
							props.put(key3, prop);
							unknowKeys.remove(0);
						}
					}
				}

				// For a multi-basedata field the next segment is expected to be the item's
				// "fbasedataid" property, which is consumed but not put into props; the segment
				// after it is resolved on that basedata's type whether or not the names matched.
				if (prop instanceof MulBasedataProp && keys.length > nextKeyIndex) {

					key2 = keys[nextKeyIndex];
					nextKeyIndex++;

					MulBasedataProp bdProp1 = (MulBasedataProp) prop;
					DynamicObjectType subEntityType = bdProp1.getDynamicCollectionItemPropertyType();
					BasedataProp basedataProp = (BasedataProp) subEntityType.getProperties().get("fbasedataid");
					if (basedataProp.getName().equals(key2))
					{
						unknowKeys.remove(0);
					}
					if (basedataProp instanceof BasedataProp && keys.length > nextKeyIndex) {

						String key3 = keys[nextKeyIndex];
						nextKeyIndex++;

						BasedataProp bdProp2 = basedataProp;
						MainEntityType baseEntityType2 = (MainEntityType) bdProp2.getComplexType();
						if (baseEntityType2.getPrimaryKey().getName().equals(key3))
						{
							prop = baseEntityType2.getPrimaryKey();
						}
						else
						{
							prop = baseEntityType2.findProperty(key3);
						}
						if (prop != null) {
							props.put(key3, prop);
							unknowKeys.remove(0);
						}
					}
				}
			}
		}

		// Leftover segments are joined back into one dotted key with a null value so callers can
		// show them as raw text.
		if (unknowKeys.size() > 0) {
			props.put(StringUtils.join(unknowKeys, "."), null);
		}

		return props;
	}

	/**
	 * @param mainType
	 * @param fullPropName
	 * @param localId
	 * @return java.lang.String
	 * @Description 构造字段全名称
	 */

	public static String buildPropFullCaption(EntityType mainType, String fullPropName, String localId) {
		List<String> captions = new ArrayList<String>();
		Map<String, IDataEntityProperty> props = findPropertys(mainType, fullPropName);

		// The leading caption comes from the first entry: for an entry, its item type; otherwise
		// the owning type. The main type gives the localized bill-head text, other entities give
		// their display name in localId, and an unresolved first segment gives no leading caption.
		IDataEntityProperty firstProp = props.entrySet().iterator().next().getValue();
		if (firstProp != null) {
			IDataEntityType parentType = null;
			if (firstProp instanceof EntryProp) {
				parentType = ((EntryProp) firstProp).getItemType();
			} else {
				parentType = firstProp.getParent();
			}

			if (parentType instanceof MainEntityType) {

				String headName = ResManager.loadKDString("单据头", "CtEntityParseHelper_0",
						BOS_MSERVICE_CTBOTP);
				captions.add(headName);
			} else if (parentType instanceof EntityType) {
				LocaleString displayCaption = ((EntityType) parentType).getDisplayName();
				captions.add(displayCaption == null ? "" : displayCaption.getItem(localId));
			}
		}

		// Entry properties are skipped because their caption was already added as the leading
		// part; unresolved keys appear raw, and properties without a display name fall back to
		// their key.
		for (Map.Entry<String, IDataEntityProperty> item : props.entrySet()) {
			if (item.getValue() == null) {
				captions.add(item.getKey());
			} else if (!(item.getValue() instanceof EntryProp)) {
				IDataEntityProperty property = item.getValue();
				if (property instanceof DynamicProperty) {
					LocaleString displayCaption = ((DynamicProperty) property).getDisplayName();
					captions.add(displayCaption == null ? item.getKey() : displayCaption.getItem(localId));
				} else {
					captions.add(item.getKey());
				}
			}
		}
		return StringUtils.join(captions.toArray(), ".");
	}

	/**
	 * Single-property variant: takes only the direct parent and uses LocaleString.toString()
	 * instead of a chosen locale, giving for example "<entry caption>.<field caption>".
	 */
	public static String buildPropFullCaption(IDataEntityProperty property) {
		List<String> captions = new ArrayList<String>();

		IDataEntityType parentType = property.getParent();
		if (parentType instanceof MainEntityType) {
			captions.add(
					ResManager.loadKDString("单据头", "CtEntityParseHelper_0",
							BOS_MSERVICE_CTBOTP));
		} else if (parentType instanceof EntityType) {
			LocaleString displayCaption = ((EntityType) parentType).getDisplayName();
			captions.add(displayCaption == null ? "" : displayCaption.toString());
		}

		if (property instanceof DynamicProperty) {
			LocaleString displayCaption = ((DynamicProperty) property).getDisplayName();
			captions.add(displayCaption == null ? property.getName() : displayCaption.toString());
		} else {
			captions.add(property.getName());
		}

		return StringUtils.join(captions.toArray(), ".");
	}



	/**
	 * Walks up the parent chain to the main entity collecting entity names, adds "billhead", then
	 * reverses so the outermost comes first. Example: a field of "subentry" inside "entry" gives
	 * "billhead|entry|subentry"; a head field gives "billhead". The chain has to reach a
	 * MainEntityType.
	 */
	public static String buildPropEntityKeys(IDataEntityProperty property) {
		LinkedList<String> keys = new LinkedList<String>();

		IDataEntityType parentType = property.getParent();
		while (!(parentType instanceof MainEntityType)) {
			keys.add(parentType.getName());
			parentType = parentType.getParent();
		}
		keys.add("billhead");
		Collections.reverse(keys);
		return StringUtils.join(keys.toArray(), "|");
	}

	/**
	 * @param parameter
	 * @return kd.bos.entity.tree.TreeNode
	 * @Description 构建单据树
	 */

	public static TreeNode buildBillTreeNodes(CtBillTreeBuildParameter parameter) {

		MainEntityType mainType = parameter.getMainType();

		// The root's id is the main entity name, which matches the parent id given to every entity
		// node in buildFldTreeNodes.
		TreeNode billNode = new TreeNode("", mainType.getName(), mainType.getDisplayName().toString());
		billNode.setIsOpened(true);

		List<TreeNode> fldNodes = buildFldTreeNodes(parameter);

		// The id index is built before linking, so children attach whatever their order in the
		// flat list. Nodes whose parent id is not in the index, such as the entity nodes, go under
		// the root.
		Map<String, TreeNode> nodeMap = new HashMap<String, TreeNode>(16);

		for (TreeNode node : fldNodes) {
			nodeMap.put(node.getId(), node);
		}

		TreeNode parentNode;
		for (TreeNode node : fldNodes) {
			parentNode = nodeMap.get(node.getParentid());

			if (parentNode == null) {
				node.setParentid(billNode.getId());
				billNode.addChild(node);
			} else {
				parentNode.addChild(node);
			}
		}

		return billNode;
	}

	public static List<TreeNode> buildFldTreeNodes(CtBillTreeBuildParameter parameter) {
		List<TreeNode> nodes = new ArrayList<TreeNode>();

		MainEntityType mainType = parameter.getMainType();

		// An empty selection means every entity of the bill is included.
		Set<String> selectedEntity = new HashSet<String>();
		selectedEntity.addAll(parameter.getSelectedEntity());
		if (selectedEntity.size() == 0) {
			selectedEntity = new HashSet<String>();
			for (String entityKey : mainType.getAllEntities().keySet()) {
				selectedEntity.add(entityKey);
			}
		}

		for (Map.Entry<String, EntityType> entry : mainType.getAllEntities().entrySet()) {
			if (!selectedEntity.contains(entry.getKey())) {
				continue;
			}

			EntityType entityType = entry.getValue();
			// Link entries and tree entries never get nodes.
			if (entityType instanceof LinkEntryType || entityType instanceof TreeEntryType) {
				continue;
			}

			String entityNodeId = entityType.getName();
			String entityNodeName = "";
			// The head entity node always gets the id "billhead", the same name findPropertys
			// accepts for the head.
			if (entityType instanceof MainEntityType) {
				entityNodeName = ResManager.loadKDString("单据头", "CtEntityParseHelper_0",
						BOS_MSERVICE_CTBOTP);
				entityNodeId = "billhead";
			} else if (entityType.getDisplayName() != null) {
				entityNodeName = entityType.getDisplayName().toString();
			}
			TreeNode entityNode = new TreeNode(mainType.getName(), entityNodeId, entityNodeName);
			entityNode.setIsOpened(true);

			List<TreeNode> entityFldNodes = new ArrayList<TreeNode>();

			// Primary key and seq nodes are added first, with their own captions; that is why "id"
			// and "seq" are skipped in the field loop below.
			if (parameter.isIncludePKField()) {

				buildPKFldTreeNode(entityType, entityNode, entityFldNodes, parameter);
			}

			for (IDataEntityProperty property : entityType.getFields().values()) {
				// When only physical fields are wanted, properties with a blank alias are left
				// out.
				if ((parameter.isOnlyPhysicsField() && StringUtils.isBlank(property.getAlias()))) {
					continue;
				}

				if ("id".equalsIgnoreCase(property.getName()) || "seq".equalsIgnoreCase(property.getName())) {
					continue;
				}
				if(parameter.isFormDisVisitField(property)){
					continue;
				}

				boolean matched = false;//字段本身是否被命中

				//检查当前字段是否是期望的字段类型
				TreeNode fldNode = BuildFldTreeNode(property, parameter.getMatchedProperty(),
						parameter.getMatchedClassType(), parameter.getForbidClassTypes(), entityNode, "",
						parameter.isDynamicText(), parameter.getEntityNumbers());
				// matched records whether the field itself already has a node, so
				// addBaseDataAndMulBaseData does not add it a second time.
				if (fldNode != null) {
					entityFldNodes.add(fldNode);
					matched = true;
				}

				// Runs even when the field did not match, so a non-matching basedata field can
				// still appear as the parent of matching referenced fields.
				addBaseDataAndMulBaseData(fldNode, property, entityNode, parameter, entityFldNodes, matched);
			}

			// An entity node is kept only if it has at least one field node, and it is listed
			// before its fields.
			if (entityFldNodes.size() > 0) {
				nodes.add(entityNode);
				nodes.addAll(entityFldNodes);
			}
		}

		return nodes;
	}

	/**
	 * Applies only to basedata and multi-basedata fields. A field that did not match is rebuilt
	 * with only the forbidden types as filter so it can act as a parent, and it is added only if
	 * at least one referenced field node was produced.
	 */
	private static void addBaseDataAndMulBaseData(TreeNode fldNode, IDataEntityProperty property, TreeNode entityNode, CtBillTreeBuildParameter parameter, List<TreeNode> entityFldNodes, boolean matched){
		if (!(property instanceof BasedataProp) && !(property instanceof MulBasedataProp)) {
			return;
		}
		if (fldNode == null) {
			fldNode = BuildFldTreeNode(property, null, null, parameter.getForbidClassTypes(),
					entityNode, "", parameter.isDynamicText(), parameter.getEntityNumbers());
		}
		if (fldNode == null) {
			return;
		}

		List<TreeNode> refNodes = new ArrayList<TreeNode>(10);
		if (property instanceof BasedataProp) {
			refNodes = getBaseDataNodes(fldNode, property, parameter);
		}else {
			refNodes = getMulBaseDataNodes(fldNode, property, parameter);
		}
		if (refNodes.size() > 0) {
			entityFldNodes.addAll(refNodes);
			if (!matched) {
				entityFldNodes.add(fldNode);
			}
		}
	}

	private static List<TreeNode> getMulBaseDataNodes(TreeNode fldNode, IDataEntityProperty property, CtBillTreeBuildParameter parameter) {
		List<TreeNode> refNodes;
		// This is an exact class lookup in the set, so subclasses of a listed class are not
		// excluded here.
		if(parameter.getForbidRefPropFieldTypes().contains(property.getClass())){
			return new ArrayList<>(0);
		}
		// Only the number property of the referenced type is offered, under the prefix
		// "<field>.fbasedataid", giving ids like "tags.fbasedataid.number", the path form
		// findPropertys resolves for multi-basedata fields.
		MulBasedataProp mulBdProp = (MulBasedataProp) property;
		BasedataEntityType mulBdType = (BasedataEntityType) mulBdProp.getComplexType();
		IDataEntityProperty number = (IDataEntityProperty) mulBdType.getProperties().get(mulBdType.getNumberProperty());
		List<IDataEntityProperty> properties = new ArrayList<>(1);
		properties.add(number);
		refNodes = buildNodes(parameter.getMatchedProperty(), parameter.getMatchedClassType(), parameter.getForbidClassTypes(), properties, fldNode, property.getName() + ".fbasedataid",
				parameter.isDynamicText(), parameter.getEntityNumbers());
		return refNodes;
	}

	private static List<TreeNode> getBaseDataNodes(TreeNode fldNode, IDataEntityProperty property, CtBillTreeBuildParameter parameter) {
		List<TreeNode> refNodes;
		BasedataProp bdProp = (BasedataProp) property;
		// Every field of the referenced type is offered, with the basedata field's name as prefix.
		MainEntityType bdType = (MainEntityType) bdProp.getComplexType();
		refNodes = buildBDFldRefPropNodes(bdType, parameter.getMatchedProperty(),
				parameter.getMatchedClassType(), parameter.getForbidClassTypes(), fldNode, property.getName(),
				parameter.isDynamicText(), parameter.getEntityNumbers());
		return refNodes;
	}

	/**
	 * 是否支持转换字段
	 */
	public static boolean isSupportConvField(IDataEntityProperty property) {

		// 关联分录字段不支持转换
		if (property.getParent() instanceof LinkEntryType) {
			return false;
		}

		return true;
	}

	/**
	 * 是否支持自动批量转换
	 */
	public static boolean isSupportAutoBatch(MainEntityType mainType, IDataEntityProperty property) {

		// 时间，日期、用户类型字段不支持自动转换
		if (isAssignableFrom(invalidAutoBatchFldTypes, property.getClass())) {
			// Date, date-time and user fields and their subclasses are not batch-converted
			// automatically.
			return false;
		}

		// The bill number field of a bill entity, compared by name ignoring case, is also
		// excluded.
		if (mainType instanceof BillEntityType) {
			String billNo = ((BillEntityType) mainType).getBillNo();
			if (property.getName().equalsIgnoreCase(billNo)) {
				return false;
			}
		}

		return true;
	}

	private static List<TreeNode> buildBDFldRefPropNodes(MainEntityType bdType,
			IDataEntityProperty matchedProperty, Class<?> matchedClassType, Set<Class<?>> forbidClassTypes,
			TreeNode bdFldNode, String prefix, boolean isDynamicText, Set<String> entityNumbers) {
		List<TreeNode> refNodes = new ArrayList<TreeNode>();
		if (bdType == null) {
			return refNodes;
		}

		for (IDataEntityProperty property : bdType.getFields().values()) {
			// Entries inside a basedata type are not offered.
			if (property instanceof EntryProp) {
				continue;
			}
			TreeNode fldNode = BuildFldTreeNode(property, matchedProperty,
					matchedClassType, forbidClassTypes, bdFldNode, prefix, isDynamicText, entityNumbers);
			boolean matched = false;
			if (fldNode != null) {
				refNodes.add(fldNode);
				matched = true;
			}


			// Nested basedata is expanded with the prefix extended, for example "material" becomes
			// "material.unit", giving ids such as "material.unit.name". As at the entity level, a
			// non-matching parent is rebuilt with only the forbidden types as filter and added
			// after its children, only if some exist.
			if (property instanceof BasedataProp) {

				if (fldNode == null) {
					fldNode = BuildFldTreeNode(property, null, null, forbidClassTypes, bdFldNode, prefix, isDynamicText, entityNumbers);
				}
				if (fldNode == null) {
					continue;
				}
				BasedataProp bdProp = (BasedataProp) property;
				MainEntityType bdType2 = (MainEntityType) bdProp.getComplexType();
				String prefix2 = prefix + "." + property.getName();

				List<TreeNode> refNodes2 = buildBDFldRefPropNodes(bdType2, matchedProperty, matchedClassType,
						forbidClassTypes, fldNode, prefix2, isDynamicText, entityNumbers);

				if (refNodes2.size() > 0) {

					refNodes.addAll(refNodes2);
					if (!matched) {
						refNodes.add(fldNode);
					}
				}
			}
		}

		return refNodes;
	}

	/**
	 * Builds a node for each given property that passes isMatchType; no recursion.
	 */
	private static List<TreeNode> buildNodes(IDataEntityProperty matchedProperty, Class<?> matchedClassType, Set<Class<?>> forbidClassTypes,
											 List<IDataEntityProperty> properties, TreeNode bdFldNode, String prefix, boolean isDynamicText, Set<String> entityNumbers) {
		List<TreeNode> refNodes = new ArrayList<TreeNode>();
		for (IDataEntityProperty property : properties) {
			TreeNode fldNode = BuildFldTreeNode(property, matchedProperty,
					matchedClassType, forbidClassTypes, bdFldNode, prefix, isDynamicText, entityNumbers);
			if (fldNode != null) {
				refNodes.add(fldNode);
			}
		}

		return refNodes;
	}

	private static TreeNode BuildFldTreeNode(IDataEntityProperty fldProperty, IDataEntityProperty matchedProperty,
			Class<?>  matchedClassType, Set<Class<?>> forbidClassTypes, TreeNode parentNode, String prefix, boolean isDynamicText, Set<String> entityNumbers) {
		TreeNode fldNode = null;
		// The property is cast to DynamicProperty, so callers are expected to pass dynamic
		// properties.
		boolean isMatch = isMatchType(fldProperty, matchedProperty, matchedClassType, forbidClassTypes, entityNumbers);
		DynamicProperty prop = (DynamicProperty) fldProperty;
		if (isMatch && prop != null) {

			// The id is the dotted path from prefix and name, wrapped in braces for dynamic text;
			// for example prefix "material" and name "number" give "{material.number}".
			String fullPropName = StringUtils.isBlank(prefix) ? prop.getName() : prefix + "." + prop.getName();
			String fldNodeId = fullPropName;
			if(isDynamicText){
				fldNodeId = "{" + fullPropName + "}";
			}
			String fldNodeName = prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString();
			fldNode = new TreeNode(parentNode.getId(), fldNodeId, fldNodeName);
			fldNode.setIsOpened(false);
		}

		return fldNode;
	}

	private static void buildPKFldTreeNode(EntityType entityType, TreeNode entityNode,
			List<TreeNode> entityFldNodes, CtBillTreeBuildParameter parameter) {
		TreeNode idNode;
		if (entityType instanceof MainEntityType) {

			// matchedClassType is passed as null, so key and seq nodes skip the class filter,
			// while the matched property and the forbidden types still apply.
			idNode = BuildFldTreeNode(entityType.getPrimaryKey(), parameter.getMatchedProperty(), null, parameter.getForbidClassTypes(),
					entityNode, "", parameter.isDynamicText(), parameter.getEntityNumbers());
			if (idNode != null) {
				// The caption becomes the entity's display name followed by the localized primary
				// key label.
				idNode.setText(String.format(ResManager.loadKDString("%s.内码", "CtEntityParseHelper_1",
						BOS_MSERVICE_CTBOTP), entityType.getDisplayName().toString()));

				entityFldNodes.add(idNode);
			}
		} else {

			// Entry keys use the entry name as prefix, for example "entryentity.id", and the
			// entry's seq field gets a node the same way.
			idNode = BuildFldTreeNode(entityType.getPrimaryKey(), parameter.getMatchedProperty(), null, parameter.getForbidClassTypes(),
					entityNode, entityType.getName(), parameter.isDynamicText(), parameter.getEntityNumbers());
			if (idNode != null) {
				idNode.setText(String.format(ResManager.loadKDString("%s.内码", "CtEntityParseHelper_1",
						BOS_MSERVICE_CTBOTP), entityType.getDisplayName().toString()));
				entityFldNodes.add(idNode);
			}

			IDataEntityProperty seqProp = entityType.getProperty("seq");
			if (seqProp != null) {
				TreeNode seqNode = BuildFldTreeNode(seqProp, parameter.getMatchedProperty(), null, parameter.getForbidClassTypes(),
						entityNode, entityType.getName(), parameter.isDynamicText(), parameter.getEntityNumbers());
				if (seqNode != null) {
					seqNode.setText(String.format(ResManager.loadKDString("%s.序号", "CtEntityParseHelper_2",
							BOS_MSERVICE_CTBOTP), entityType.getDisplayName().toString()));
					entityFldNodes.add(seqNode);
				}
			}
		}
	}

	/**
	 * 是否匹配所需的类型
	 *
	 * @param fldProperty       属性值
	 * @param matchedProperty   匹配属性值
	 * @param matchedClassType  匹配字段类型
	 * @param forbidClassTypes  禁出类型
	 * @param entityNumbers     所选实体
	 * @return boolean
	 */
	private static boolean isMatchType(IDataEntityProperty fldProperty,
			IDataEntityProperty matchedProperty, Class<?> matchedClassType, Set<Class<?>> forbidClassTypes, Set<String> entityNumbers) {
		// Starts as a match, and each check below can only clear it, so every active filter must
		// pass.
		boolean isMatch = true;

		// A BasedataProp class filter (a name containing ".BasedataProp", which "MulBasedataProp"
		// does not) also requires the field's master entities to overlap entityNumbers. An empty
		// entityNumbers therefore rejects every such field.
		if (matchedClassType != null) {
			if (!matchedClassType.isInstance(fldProperty)) {
				isMatch = false;
			} else if (matchedClassType.getName().contains(".BasedataProp")
					&& !isFromSampleMaster(entityNumbers, BasedataPropUtil.parseMasterEntity((BasedataProp) fldProperty))) {
				// 类型为基础资料字段时，判断选中实体是否在实体列表中
				// 若不在则过滤该属性
				isMatch = false;
			}
		}

		// Any forbidden type the field is an instance of rejects it.
		if (!forbidClassTypes.isEmpty()) {
			for (Class<?> classType : forbidClassTypes) {
				if (classType.isInstance(fldProperty)) {
					isMatch = false;
				}
			}
		}

		// A basedata matched property defers to its own isFromSampleMaster; any other requires the
		// field to be an instance of the matched property's runtime class.
		if (matchedProperty != null) {
			if (matchedProperty instanceof BasedataProp) {
				if (!((BasedataProp) matchedProperty).isFromSampleMaster(fldProperty)) {
					isMatch = false;
				}
			} else {
				if (!matchedProperty.getClass().isInstance(fldProperty)) {
					isMatch = false;
				}
			}
		}

		return isMatch;
	}


	/**
	 * True when the two sets share at least one number; an empty first set always gives false.
	 */
	private static boolean isFromSampleMaster(Set<String> entityNumbers1, Set<String> entityNumbers2) {
		for (String number : entityNumbers1) {
			if (entityNumbers2.contains(number)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns false for a null or empty set; otherwise true when any class in it is cls itself or
	 * a supertype of cls.
	 */
	public static boolean isAssignableFrom(Collection<Class<?>> clsSet, Class<?> cls) {
		if (clsSet == null || clsSet.isEmpty())
			return false;

		for (Class<?> item : clsSet) {
			if (item.equals(cls) || item.isAssignableFrom(cls))
				return true;
		}
		return false;
	}
}
