/*
 * Builds the select list and a synthetic dynamic entity type (named "queryObject") for querying
 * one source entity, one source field at a time, and records which basedata id columns need a
 * second lookup against the referenced entity. addSelectField picks a registerProperty overload by
 * property kind. Simple fields become aliased columns. Basedata and multi-basedata fields become
 * an id column plus a CtBotpRefQueryParameter, keyed by that id property, that lists the
 * referenced columns to fetch. The caller-owned srcFldAlias and baseDataPropInfoMap maps and the
 * running fldIndex counter are updated in place, so repeated calls skip number and master-id
 * columns already added. Once every field is added, getSelectString, getQueryEntityType and the
 * collection getters expose the accumulated state.
 */
package kd.bos.service.ctbotp.convert.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ctbotp.BaseDataPropInfo;
import kd.bos.entity.ctbotp.constants.CtBaseDataFieldTypeEnum;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillTypeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 单据转换服务用参数
 */
public class CtBotpQueryParameter {

	private String entityNumber;
	/**
	 * Each entry is "<full property path> <alias>", in registration order.
	 */
	private List<String> selectFields = new ArrayList();
	private DynamicObjectType queryEntityType;
	/**
	 * Simple properties whose values come directly from the main select: plain fields, non-flex
	 * basedata id columns and flex columns; columns filled by reference lookups are not added
	 * here.
	 */
	private List<DynamicSimpleProperty> queryProps = new ArrayList();
	private List<DynamicComplexProperty> queryComplexProps = new ArrayList();
	/**
	 * Keyed by the id property of a basedata field, so every referenced column requested for that
	 * field shares one lookup parameter.
	 */
	private Map<DynamicSimpleProperty, CtBotpRefQueryParameter> queryRefIdProps = new HashMap();
	/**
	 * Maps a source field name to the id property registered for it, so several sub-columns of the
	 * same basedata field reuse one id column.
	 */
	private Map<String, DynamicSimpleProperty> srcBasedataProps = new HashMap();

	public CtBotpQueryParameter(String entityNumber) {
		this.entityNumber = entityNumber;

		this.queryEntityType = new MainEntityType();
		this.queryEntityType.setName("queryObject");
	}

	public String getEntityNumber() {
		return this.entityNumber;
	}

	/**
	 * For example, entries "billno f1" and "customer_id customer_id" give "billno f1,customer_id
	 * customer_id".
	 */
	public String getSelectString() {
		return StringUtils.join(this.selectFields.toArray(), ",");
	}

	public DynamicObjectType getQueryEntityType() {
		return this.queryEntityType;
	}

	public List<DynamicSimpleProperty> getQueryProps() {
		return this.queryProps;
	}

	public Map<DynamicSimpleProperty, CtBotpRefQueryParameter> getQueryRefIdProps() {
		return this.queryRefIdProps;
	}

	public Map<String, DynamicSimpleProperty> getSrcBasedataProps() {
		return this.srcBasedataProps;
	}

	/**
	 * Only the complex-property branch can advance fldIndex; the other branches and unknown
	 * property kinds return it unchanged.
	 */
	public int addSelectField(Map<String, BaseDataPropInfo> baseDataPropInfoMap, Map<String, String> srcFldAlias,
			IDataEntityProperty srcFieldProp, String refPropName, String fldAlias, int fldIndex) {
		if ((srcFieldProp instanceof ISimpleProperty)) {
			registerProperty(srcFldAlias, this.queryEntityType, (ISimpleProperty) srcFieldProp, fldAlias);
		} else if ((srcFieldProp instanceof IComplexProperty)) {
			fldIndex = registerProperty(baseDataPropInfoMap, srcFldAlias, this.queryEntityType,
					(IComplexProperty) srcFieldProp, refPropName, fldAlias, fldIndex);
		} else if ((srcFieldProp instanceof ICollectionProperty)) {
			registerProperty(srcFldAlias, this.queryEntityType, (ICollectionProperty) srcFieldProp, refPropName,
					fldAlias);
		}
		return fldIndex;
	}

	/**
	 * If fldAlias is already a property of dt, nothing is registered and the first registration
	 * for that alias stands.
	 */
	private String registerProperty(Map<String, String> srcFldAlias, DynamicObjectType dt,
			ISimpleProperty srcFieldProp, String fldAlias) {
		IDataEntityProperty sp = dt.getProperty(fldAlias);
		if (sp == null) {
			Class<?> propertyType = srcFieldProp.getPropertyType();
			// Multilingual values are typed as plain String in the query type.
			if (propertyType == ILocaleString.class) {
				propertyType = String.class;
			}
			Object o;
			// Item-class fields are copied with their base entity ids, combo items and item types
			// rather than becoming a bare simple property.
			if ((srcFieldProp instanceof ItemClassTypeProp)) {
				ItemClassTypeProp newProp = new ItemClassTypeProp();
				ItemClassTypeProp srcProp = (ItemClassTypeProp) srcFieldProp;
				newProp.setBaseEntityIds(srcProp.getBaseEntityIds());
				newProp.setComboItems(srcProp.getComboItems());
				newProp.getItemTypes().putAll(srcProp.getItemTypes());
				newProp.setName(fldAlias);
				o = newProp;
			} else {
				o = new DynamicSimpleProperty(fldAlias, propertyType, null);
			}
			((DynamicSimpleProperty) o).setPrimaryKey(srcFieldProp.isPrimaryKey());
			((DynamicSimpleProperty) o).setDbType(srcFieldProp.getDbType());

			// Registration, select column and queryProps entry are added together, so the query
			// type and the select string stay aligned alias by alias.
			sp = dt.registerSimpleProperty((DynamicSimpleProperty) o);
			this.selectFields.add(buildFullPropName(srcFieldProp) + " " + fldAlias);
			this.queryProps.add((DynamicSimpleProperty) o);
		}
		return fldAlias;
	}

	private int registerProperty(Map<String, BaseDataPropInfo> baseDataPropInfoMap, Map<String, String> srcFldAlias,
			DynamicObjectType dt, IComplexProperty srcFieldProp, String refPropName, String fldAlias, int fldIndex) {
		// Non-basedata complex properties are selected whole and mapped to a complex property of
		// the source's own complex type; no lookup is set up.
		if (!(srcFieldProp instanceof BasedataProp)) {
			this.selectFields.add(buildFullPropName(srcFieldProp) + " " + fldAlias);

			DynamicComplexProperty dynamicComplexProperty = new DynamicComplexProperty(fldAlias, refPropName,
					(DynamicObjectType) srcFieldProp.getComplexType(), false);
			dt.registerComplexProperty(dynamicComplexProperty);

			this.queryComplexProps.add(dynamicComplexProperty);

			return fldIndex;
		}
		// Flex fields get only their id column under fldAlias, with no reference lookup and no
		// extra number columns.
		if ((srcFieldProp instanceof FlexProp)) {
			this.selectFields.add(buildFullPropName(srcFieldProp) + " " + fldAlias);
			DynamicSimpleProperty refIdProp = new DynamicSimpleProperty(fldAlias,
					((BasedataProp) srcFieldProp).getRefIdProp().getPropertyType(), null);
			dt.registerSimpleProperty(refIdProp);
			this.queryProps.add(refIdProp);
			return fldIndex;
		}
		DynamicSimpleProperty refIdProp = this.srcBasedataProps.get(srcFieldProp.getName());
		if (refIdProp == null) {
			String refIdPropName = null;
			// A blank refPropName means the basedata value itself was requested, so the id column
			// takes the alias; otherwise it is named "<field>_id", e.g. "customer_id", leaving
			// fldAlias for the looked-up column.
			if (StringUtils.isBlank(refPropName)) {
				refIdPropName = fldAlias;
			} else {
				refIdPropName = srcFieldProp.getName() + "_id";
			}
			refIdProp = new DynamicSimpleProperty(refIdPropName,
					((BasedataProp) srcFieldProp).getRefIdProp().getPropertyType(), null);

			dt.registerSimpleProperty(refIdProp);
			this.selectFields.add(buildFullPropName(srcFieldProp) + " " + refIdPropName);
			this.queryProps.add(refIdProp);
			this.srcBasedataProps.put(srcFieldProp.getName(), refIdProp);
		}
		// When refPropName was blank and the id column was just created under fldAlias, rp is
		// found and this block adds nothing.
		IDataEntityProperty rp = dt.getProperty(fldAlias);
		if (rp == null) {
			if (StringUtils.isBlank(refPropName)) {
				refPropName = "id";
			}
			BasedataEntityType refType = (BasedataEntityType) srcFieldProp.getComplexType();
			// The column type comes from the last property on the path; for "group.name"
			// findPropertys returns [group, name] and name's type is used.
			List<DynamicProperty> refProps = findPropertys(refType, refPropName, true);
			if (!refProps.isEmpty()) {
				DynamicProperty oldRefProp = refProps.get(refProps.size() - 1);
				DynamicSimpleProperty newRefProp = new DynamicSimpleProperty(fldAlias, oldRefProp.getPropertyType(),
						null);
				dt.registerSimpleProperty(newRefProp);

				CtBotpRefQueryParameter refQueryParameter = getQueryRefIdProps()
						.get(refIdProp);
				if (refQueryParameter == null) {
					refQueryParameter = new CtBotpRefQueryParameter(refType.getName(), srcFieldProp, refIdProp);
					getQueryRefIdProps().put(refIdProp, refQueryParameter);
				}
				refQueryParameter.addSelectProp(refPropName, fldAlias);
			}
		}
		// Except for bill-type fields, the referenced number, or for getMasteridType() 2 the
		// master's number and master id, is also fetched and recorded in srcFldAlias and
		// baseDataPropInfoMap.
		if (!(srcFieldProp instanceof BillTypeProp)) {
			final BasedataEntityType refType = (BasedataEntityType) srcFieldProp.getComplexType();
			if (refType.getMasteridType() != 2) {
				String numPropStr = refType.getNumberProperty();

				// The srcFldAlias key prevents a second number column when the same basedata field
				// is added again.
				if (!srcFldAlias.containsKey(srcFieldProp.getName() + "." + numPropStr)) {
					fldIndex++;
					// New aliases continue the caller's counter: with fldIndex 3 the number column
					// becomes "f4" and 4 is returned.
					String numberfldAlias = "f" + fldIndex;

					List<DynamicProperty> refProps = findPropertys(refType, numPropStr, true);
					if (!refProps.isEmpty()) {
						DynamicProperty oldRefProp = refProps.get(refProps.size() - 1);
						DynamicSimpleProperty newRefProp = new DynamicSimpleProperty(numberfldAlias,
								oldRefProp.getPropertyType(), null);
						dt.registerSimpleProperty(newRefProp);

						CtBotpRefQueryParameter refQueryParameter = getQueryRefIdProps()
								.get(refIdProp);
						if (refQueryParameter == null) {
							refQueryParameter = new CtBotpRefQueryParameter(refType.getName(), srcFieldProp, refIdProp);
							getQueryRefIdProps().put(refIdProp, refQueryParameter);
						}
						refQueryParameter.addSelectProp(numPropStr, numberfldAlias);

						srcFldAlias.put(srcFieldProp.getName() + "." + numPropStr, numberfldAlias);

						setBaseDataPropInfo(baseDataPropInfoMap, srcFieldProp.getName(),
								srcFieldProp.getName() + "." + numPropStr, true);
					}
				}
			} else {
				// Here the number is reached through the master-id property, e.g.
				// "masterid.number", giving the full key "material.masterid.number".
				String masterIdPropStr = refType.getMasteridPropName();

				List<DynamicProperty> refProps = findPropertys(refType, masterIdPropStr, true);
				if (!refProps.isEmpty()) {
					DynamicProperty oldRefProp = refProps.get(refProps.size() - 1);

					// The master number is only added when the master-id property is itself a
					// master basedata property.
					if ((oldRefProp instanceof MasterBasedataProp)) {
						MasterBasedataProp masterBasedataProp = (MasterBasedataProp) oldRefProp;

						BasedataEntityType basedataEntityType = (BasedataEntityType) masterBasedataProp
								.getComplexType();

						String numberPropStr = basedataEntityType.getNumberProperty();

						List<DynamicProperty> numberProps = findPropertys(basedataEntityType, numberPropStr, true);

						String masterIdNumberStr = masterIdPropStr + "." + numberPropStr;

						String fullNumberProp = srcFieldProp.getName() + "." + masterIdNumberStr;
						if ((!srcFldAlias.containsKey(fullNumberProp)) && (!numberProps.isEmpty())) {
							fldIndex++;
							String masterIdNumberfldAlias = "f" + fldIndex;

							DynamicProperty numberProp = numberProps.get(numberProps.size() - 1);
							DynamicSimpleProperty newRefProp = new DynamicSimpleProperty(masterIdNumberfldAlias,
									numberProp.getPropertyType(), null);
							dt.registerSimpleProperty(newRefProp);

							CtBotpRefQueryParameter refQueryParameter = getQueryRefIdProps()
									.get(refIdProp);
							if (refQueryParameter == null) {
								refQueryParameter = new CtBotpRefQueryParameter(refType.getName(), srcFieldProp,
										refIdProp);
								getQueryRefIdProps().put(refIdProp, refQueryParameter);
							}
							refQueryParameter.addSelectProp(masterIdNumberStr, masterIdNumberfldAlias);
							srcFldAlias.put(fullNumberProp, masterIdNumberfldAlias);
							setBaseDataPropInfo(baseDataPropInfoMap, srcFieldProp.getName(), fullNumberProp, true);
						}
					}

				}

				// The master id column is named "<masterid>_id", e.g. full key
				// "material.masterid_id", and is recorded as the master id rather than the number.
				String refMasterId = refType.getMasteridPropName();
				if (StringUtils.isNotEmpty(refMasterId)) {
					refMasterId = refMasterId + "_id";

					String fullMasterIdProp = srcFieldProp.getName() + "." + refMasterId;
					if (!srcFldAlias.containsKey(fullMasterIdProp)) {
						// The index is advanced before the property lookup, so it is consumed even
						// when no column is registered.
						fldIndex++;
						String masterIdfld = "f" + fldIndex;
						List<DynamicProperty> refMaterIdProps = findPropertys(refType, refMasterId, true);
						if (!refMaterIdProps.isEmpty()) {
							DynamicProperty oldRefProp = refMaterIdProps
									.get(refMaterIdProps.size() - 1);
							DynamicSimpleProperty newRefProp = new DynamicSimpleProperty(masterIdfld,
									oldRefProp.getPropertyType(), null);
							dt.registerSimpleProperty(newRefProp);

							CtBotpRefQueryParameter refQueryParameter = getQueryRefIdProps()
									.get(refIdProp);
							if (refQueryParameter == null) {
								refQueryParameter = new CtBotpRefQueryParameter(refType.getName(), srcFieldProp,
										refIdProp);
								getQueryRefIdProps().put(refIdProp, refQueryParameter);
							}
							refQueryParameter.addSelectProp(refMasterId, masterIdfld);

							srcFldAlias.put(fullMasterIdProp, masterIdfld);
							setBaseDataPropInfo(baseDataPropInfoMap, srcFieldProp.getName(), fullMasterIdProp, false);
						}
					}
				}
			}
		}
		return fldIndex;
	}

	/**
	 * Creates or reuses the info entry for a basedata field name and stores childProp as its
	 * number or master-id path, overwriting any earlier value of that kind.
	 */
	private void setBaseDataPropInfo(Map<String, BaseDataPropInfo> baseDataPropInfoMap, String baseDataProp,
			String childProp, boolean isNumber) {
		BaseDataPropInfo baseDataPropInfo = null;
		if (!baseDataPropInfoMap.containsKey(baseDataProp)) {
			baseDataPropInfo = new BaseDataPropInfo();
			baseDataPropInfoMap.put(baseDataProp, baseDataPropInfo);
		} else {
			baseDataPropInfo = baseDataPropInfoMap.get(baseDataProp);
		}
		if (isNumber) {
			baseDataPropInfo.setNumber(childProp);
		} else {
			baseDataPropInfo.setMasterId(childProp);
		}
	}

	/**
	 * Only multi-basedata fields with a reference base property are handled; anything else returns
	 * null and registers nothing.
	 */
	private String registerProperty(Map<String, String> srcFldAlias, DynamicObjectType dt,
			ICollectionProperty srcFieldProp, String refPropName, String fldAlias) {
		if (!(srcFieldProp instanceof MulBasedataProp)) {
			return null;
		}
		MulBasedataProp mulBasedataProp = (MulBasedataProp) srcFieldProp;
		IComplexProperty bdProp = mulBasedataProp.getRefBaseProp();
		if (bdProp == null) {
			return null;
		}
		// Id column naming and reuse follow the same rule as the single-basedata path.
		DynamicSimpleProperty refIdProp = this.srcBasedataProps.get(srcFieldProp.getName());
		if (refIdProp == null) {
			String refIdPropName = null;
			if (StringUtils.isBlank(refPropName)) {
				refIdPropName = fldAlias;
			} else {
				refIdPropName = srcFieldProp.getName() + "_id";
			}
			refIdProp = new DynamicSimpleProperty(refIdPropName, ((MulBasedataProp) srcFieldProp).getRefIdProp().getPropertyType(), null);

			dt.registerSimpleProperty(refIdProp);
			this.selectFields.add(buildFullPropName(srcFieldProp) + " " + refIdPropName);
			this.queryProps.add(refIdProp);
			this.srcBasedataProps.put(srcFieldProp.getName(), refIdProp);
		}
		IDataEntityProperty rp = dt.getProperty(fldAlias);
		// Unlike the single-basedata path there is no default of "id": a blank refPropName
		// registers only the id column, and no number or master-id columns are added here.
		if ((StringUtils.isNotBlank(refPropName)) && (rp == null)) {
			MainEntityType refType = null;
			if ((srcFieldProp instanceof BasedataProp)) {
				refType = (MainEntityType) ((BasedataProp) srcFieldProp).getComplexType();
			} else if ((srcFieldProp instanceof MulBasedataProp)) {
				refType = (MainEntityType) ((MulBasedataProp) srcFieldProp).getComplexType();
			}
			List<DynamicProperty> refProps = findPropertys(refType, refPropName, true);
			if (!refProps.isEmpty()) {
				DynamicProperty oldRefProp = refProps.get(refProps.size() - 1);
				DynamicSimpleProperty newRefProp = new DynamicSimpleProperty(fldAlias, oldRefProp.getPropertyType(),
						null);
				dt.registerSimpleProperty(newRefProp);

				CtBotpRefQueryParameter refQueryParameter = getQueryRefIdProps().get(refIdProp);
				if (refQueryParameter == null) {
					refQueryParameter = new CtBotpRefQueryParameter(refType != null ? refType.getName() : "", bdProp, refIdProp);

					getQueryRefIdProps().put(refIdProp, refQueryParameter);
				}
				refQueryParameter.addSelectProp(refPropName, fldAlias);
			}
		}
		return fldAlias;
	}

	/**
	 * Registers a referenced-number column under the alias "<field name><enum value>", records it
	 * in srcFldAlias keyed by the full path plus the enum value, and adds it to the lookup for
	 * refIdProp.
	 */
	private void registMulBaseDataProp(Map<String, String> srcFldAlias, ICollectionProperty srcFieldProp,
			DynamicSimpleProperty refIdProp, DynamicObjectType dt, CtBaseDataFieldTypeEnum ctBaseDataFieldTypeEnum) {
		MulBasedataProp mulBasedataProp = (MulBasedataProp) srcFieldProp;
		IComplexProperty bdProp = mulBasedataProp.getRefBaseProp();
		if (bdProp == null) {
			return;
		}
		String refPropName = "";
		String fldAlias = srcFieldProp.getName() + ctBaseDataFieldTypeEnum.getValue();
		IDataEntityProperty rp = dt.getProperty(fldAlias);
		if (rp == null) {
			BasedataEntityType refType = (BasedataEntityType) ((BasedataProp) srcFieldProp).getComplexType();
			if (ctBaseDataFieldTypeEnum.name().equals(ctBaseDataFieldTypeEnum.name())) {
				refPropName = refType.getNumberProperty();
			}
			List<DynamicProperty> refProps = findPropertys(refType, refPropName, true);
			if (!refProps.isEmpty()) {
				DynamicProperty oldRefProp = refProps.get(refProps.size() - 1);
				DynamicSimpleProperty newRefProp = new DynamicSimpleProperty(fldAlias, oldRefProp.getPropertyType(),
						null);
				dt.registerSimpleProperty(newRefProp);

				CtBotpRefQueryParameter refQueryParameter = getQueryRefIdProps()
						.get(refIdProp);
				if (refQueryParameter == null) {
					refQueryParameter = new CtBotpRefQueryParameter(refType.getName(), bdProp, refIdProp);
					getQueryRefIdProps().put(refIdProp, refQueryParameter);
				}
				refQueryParameter.addSelectProp(refPropName, fldAlias);

				srcFldAlias.put(buildFullPropName(srcFieldProp) + ctBaseDataFieldTypeEnum.getValue(), refPropName);
			}
		}
	}

	/**
	 * Builds the path used in the select list: "entry.subentry.field" for sub-entry fields,
	 * "entry.field" for entry fields, otherwise the bare name.
	 */
	private String buildFullPropName(IDataEntityProperty prop) {
		if ((prop.getParent() instanceof SubEntryType)) {
			SubEntryType subEntryType = (SubEntryType) prop.getParent();

			return subEntryType.getParent().getName() + "." + subEntryType.getName() + "." + prop.getName();
		}
		if ((prop.getParent() instanceof EntryType)) {
			return prop.getParent().getName() + "." + prop.getName();
		}
		return prop.getName();
	}

	/**
	 * Walks a dot path: entry properties move into the entry row type without being collected,
	 * basedata properties are collected and the walk continues into the referenced type, and any
	 * other property is collected and ends the walk.
	 */
	private List<DynamicProperty> findPropertys(MainEntityType mainType, String propPath, boolean throwError) {
		List<DynamicProperty> props = new ArrayList();
		String[] keys = propPath.split("\\.");
		EntityType parentType = mainType;
		DynamicProperty prop = null;
		int forCount = 0;
		for (int i = 0; i < keys.length; i++) {
			prop = (DynamicProperty) parentType.findProperty(keys[i]);
			// Falls back to getProperty when findProperty misses a key that is still present in
			// the property map.
			if ((prop == null) && (parentType.getProperties().containsKey(keys[i]))) {
				prop = (DynamicProperty) parentType.getProperty(keys[i]);
			}
			if (prop == null) {
				break;
			}
			forCount++;
			if ((prop instanceof EntryProp)) {
				parentType = (EntityType) ((EntryProp) prop).getItemType();
			} else {
				props.add(prop);
				if (!(prop instanceof BasedataProp)) {
					break;
				}
				parentType = (EntityType) ((BasedataProp) prop).getComplexType();
			}
		}
		// Throws when the path resolved fewer segments than it has, e.g. "name.x" where name is a
		// simple property resolves 1 of 2 and fails.
		if ((throwError) && (forCount < keys.length)) {
			throw new KDException(BosErrorCode.fieldNotExist, new Object[] {
					mainType.getDisplayName().toString(), propPath });
		}
		return props;
	}

	public List<DynamicComplexProperty> getQueryComplexProps() {
		return this.queryComplexProps;
	}

	/**
	 * Replaces the list, so later complex registrations go into the list supplied here.
	 */
	public void setQueryComplexProps(List<DynamicComplexProperty> queryComplexProps) {
		this.queryComplexProps = queryComplexProps;
	}
}
