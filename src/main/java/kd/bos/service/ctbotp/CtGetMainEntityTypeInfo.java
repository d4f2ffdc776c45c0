/*
 * Describes an entity for the cross-tenant configuration API. The result holds the entity list
 * with path ids, subentries grouped by parent, subsystem and app ids from the metadata database,
 * bill types, attachment panels, and either target convert fields or localized source captions.
 * getEntityInfo fills comboItems, mapSubComboItems and entityTypes through getAllEntities, then
 * copies them into the result; a later call on the same instance replaces them. buildEntityKeys
 * gives the "|"-joined path from "billhead" down to an entry.
 */
package kd.bos.service.ctbotp;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ctbotp.apiparam.CtMainEntityTypeReq;
import kd.bos.entity.ctbotp.dto.CtAttachmentPanelApDto;
import kd.bos.entity.ctbotp.dto.MainEntityTypeDto;
import kd.bos.entity.ctbotp.dto.TargetFieldInfo;
import kd.bos.form.field.ComboItem;
import kd.bos.service.ctbotp.helper.CtAttachmentConvertHelper;

public class CtGetMainEntityTypeInfo {

	private static final String BOS_MSERVICE_CTBOTP = "bos-mservice-ctbotp";
	/**
	 * Filled by getAllEntities and read right after it by getEntityInfo.
	 */
	private List<ComboItem> comboItems;
	/**
	 * Subentry items keyed by parent entity name; each list starts with a blank item.
	 */
	private Map<String,List<ComboItem>> mapSubComboItems;
	/**
	 * Maps each entity name, the head included, to itself.
	 */
	private Map<String,String> entityTypes;

	/**
	 * Returns null for a blank entity number or for one with no metadata.
	 */
	public MainEntityTypeDto getEntityInfo(CtMainEntityTypeReq mainEntityTypeReq) {
		String entityNumber = mainEntityTypeReq.getEntityNumber();
		if (StringUtils.isNotBlank(entityNumber)) {
			MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
			if (mainType == null) {
				return null;
			}

			getAllEntities(entityNumber, mainType, mainEntityTypeReq.getLocalId());
			MainEntityTypeDto dto = new MainEntityTypeDto();
			setBizappId(dto,entityNumber);
			dto.setName(mainType.getName());
			dto.setBizAppNumber(mainType.getBizAppNumber());
			dto.setComboItems(comboItems);
			dto.setSubComboItems(mapSubComboItems);
			dto.setEntityTypes(entityTypes);
			dto.setDisplayName(mainType.getDisplayName().toString());
			//读取单据类型属性，赋值到返回值上
			CtBillTypeService billTypeService = new CtBillTypeService();
			boolean existBillTypeField = billTypeService.existBillTypeField(entityNumber);
			dto.setExistBillTypeField(existBillTypeField);
			// Bill types are loaded only when the entity has a bill type field.
			if (existBillTypeField) {
				Map<String,String> billtypes = billTypeService.loadBillTypeObjs(entityNumber);
				dto.setBillTypes(billtypes);
			}

			List<CtAttachmentPanelApDto> attPanelApList = CtAttachmentConvertHelper.getAttachmentPanelApForApi(entityNumber,
					mainEntityTypeReq.getLocalId());
			dto.setAttachmentPanelApDtos(attPanelApList);

			// A target bill gets its convert fields; a source bill gets one caption per requested
			// key, in the requested locale.
			if (mainEntityTypeReq.getTargetBill()) {
				GetTargetFieldInfo targetFieldInfo = new GetTargetFieldInfo();
				List<TargetFieldInfo> list = targetFieldInfo.getConvertField(entityNumber,
						mainEntityTypeReq.getMirrorSync());
				dto.setTargetConvertFields(list);

			} else {
				// 源单，获取本地化字段名称
				Map<String, String> sourceFieldNames = new HashMap<>(16);
				List<String> sourceFieldKeys = mainEntityTypeReq.getSourceFieldKeys();
				for (String sourceFieldKey : sourceFieldKeys) {
					GetSourceFieldInfo getSourceFieldInfo = new GetSourceFieldInfo();
					String sourceFieldName = getSourceFieldInfo.getFieldCaption(entityNumber, sourceFieldKey,
							mainEntityTypeReq.getLocalId());

					sourceFieldNames.put(sourceFieldKey, sourceFieldName);
				}

				dto.setSourceFieldNames(sourceFieldNames);
			}
			return dto;
		}
		return null;
	}

	/**
	 * 构建EntityKeys
	 */
	public String buildEntityKeys(String entityNumber, String entryEntity) {
		// Names are collected from the entry up to the main entity and then reversed, so subentry
		// "sub1" under entry "e1" gives "billhead|e1|sub1".
		LinkedList<String> keys = new LinkedList<>();
		if (StringUtils.isNotBlank(entityNumber)) {
			MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
			if (mainType == null) {
				return null;
			}
			Map<String, EntityType> entitys = mainType.getAllEntities();
			for (EntityType entity : entitys.values()) {
				if (entity.getName().equals(entryEntity)) {
					if (!(entity instanceof MainEntityType)) {
						IDataEntityType parentType = entity;
						while (!(parentType instanceof MainEntityType)) {
							keys.add(parentType.getName());
							parentType = parentType.getParent();
						}
					}
					// Stops at the first entity with that name; a match on the main entity, or no
					// match, adds nothing and leaves just "billhead".
					break;
				}
			}
		}

		keys.add("billhead");
		Collections.reverse(keys);
		return StringUtils.join(keys.toArray(), "|");
	}

	/**
	 * Resets the three shared collections, then adds the head item first, with id "billhead" and a
	 * localized caption.
	 */
	private void getAllEntities(String entityNumber, MainEntityType mainType, String localId) {
		comboItems = new ArrayList<>(16);
		entityTypes = new HashMap<>(16);
		mapSubComboItems = new HashMap<>(16);
		Map<String, EntityType> entitys = mainType.getAllEntities();
		ComboItem headItem = new ComboItem();
		headItem.setId(this.buildEntityKeys(entityNumber, mainType.getName()));
		headItem.setValue(mainType.getName());
		headItem.setCaption(new LocaleString(localId, ResManager.loadKDString("单据头", "CtGetMainEntityTypeInfo_1",
				BOS_MSERVICE_CTBOTP, new Object[0])));
		comboItems.add(headItem);
		entityTypes.put(mainType.getName(),mainType.getName());
		for (EntityType entity : entitys.values()) {
			// Link entries are left out of all three collections.
			if (entity instanceof LinkEntryType) {
				continue;
			}

			if(!entityTypes.containsKey(entity.getName())){
				entityTypes.put(entity.getName(),entity.getName());
			}

			if (entity instanceof EntryType) {
				ComboItem entryItem = new ComboItem();
				entryItem.setValue(entity.getName());
				entryItem.setCaption(entity.getDisplayName());
				entryItem.setId(this.buildEntityKeys(entityNumber, entity.getName()));
				comboItems.add(entryItem);
			}

			// A subentry also goes into its parent's list; a parent's first subentry creates that
			// list with a blank item in front, so each list holds the blank item plus at least one
			// subentry.
			if (entity instanceof SubEntryType) {
				IDataEntityType parent = entity.getParent();
				ComboItem entryItem = new ComboItem();
				entryItem.setValue(entity.getName());
				entryItem.setCaption(entity.getDisplayName());
				entryItem.setId(this.buildEntityKeys(entityNumber, entity.getName()));

				// A subentry whose parent is null or unnamed gets no grouped item.
				if(parent != null && StringUtils.isNotBlank(parent.getName())){
					if (mapSubComboItems.get(entity.getParent().getName()) != null) {
						mapSubComboItems.get(parent.getName()).add(entryItem);
					}else{
						List<ComboItem> subEntryItems = new ArrayList<>(10);
						ComboItem blankItem = new ComboItem();
						blankItem.setValue("");
						blankItem.setCaption(new LocaleString());
						subEntryItems.add(blankItem);
						subEntryItems.add(entryItem);
						mapSubComboItems.put(parent.getName(),subEntryItems);
					}
				}
			}
		}
	}

	private void setBizappId(MainEntityTypeDto mainEntityTypeDto,String entityNumber){

		// Queries only while bizappId is blank; only the first matching row is read, and when
		// there is no row both ids stay unset.
		if (StringUtils.isBlank(mainEntityTypeDto.getBizappId())) {
			String sql = "SELECT FNumber, FSubsysId, FBizAppId FROM t_meta_entitydesign WHERE FNumber = ?";
			SqlParameter[] params = new SqlParameter[1];
			params[0] = new SqlParameter(":FNumber", java.sql.Types.VARCHAR, entityNumber);
			ResultSetHandler<Object> action = new ResultSetHandler<Object>() {
				@Override
				public Object handle(ResultSet rs) throws Exception {
					if(rs.next()){
						int subSysId = rs.getInt("FSubsysId");
						String bizAppId = rs.getString("FBizAppId");
						mainEntityTypeDto.setSubSysId(subSysId);
						mainEntityTypeDto.setBizappId(bizAppId);
					}
					return null;
				}
			};
			DB.query(DBRoute.meta, sql, params, action);
		}
	}
}
