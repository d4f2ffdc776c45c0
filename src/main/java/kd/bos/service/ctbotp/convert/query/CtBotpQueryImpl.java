/*
 * Queries a conversion entity into dynamic objects and fills in columns taken from referenced base
 * data. query reads each row and collects referenced ids per base data entity. It then groups
 * reference parameters by that same entity number, loads those records from cache using an entity
 * type trimmed to the requested fields, and copies each field into the row's alias columns.
 * queryBaseIds reads rows the same way but returns only the collected id sets.
 */
package kd.bos.service.ctbotp.convert.query;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CtBotpQueryImpl {

	public DynamicObjectCollection query(CtBotpQueryParameter queryParameter, QFilter[] qFilters) {

		String selectSQLString = queryParameter.getSelectString();
		// select ..., xxx from ...
		DynamicObjectCollection rows = new DynamicObjectCollection(queryParameter.getQueryEntityType(), null);
		// Maps a referenced entity number to the distinct ids seen in the rows; a null column
		// value is stored as a null id.
		Map<String, Set<Object>> refBdIds = new HashMap<>();
		try (DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), queryParameter.getEntityNumber(),
				selectSQLString, qFilters)) {
			while (ds.hasNext()) {
				Row row = ds.next();
				DynamicObject rowObj = new DynamicObject(queryParameter.getQueryEntityType());
				rows.add(rowObj);

				rowObj.beginInit();

				for (DynamicComplexProperty prop : queryParameter.getQueryComplexProps()) {
					prop.setValueFast(rowObj, row.get(prop.getName()));
				}

				for (DynamicSimpleProperty prop : queryParameter.getQueryProps()) {
					prop.setValueFast(rowObj, row.get(prop.getName()));

					// collect referenced base data ids per referenced entity
					if (queryParameter.getQueryRefIdProps().containsKey(prop)) {
						// Reference properties that point at the same entity share one set, so an
						// id seen under two properties is loaded once.
						Set<Object> idSet = refBdIds.computeIfAbsent(
								queryParameter.getQueryRefIdProps().get(prop).getRefEntityNumber(), s -> new HashSet<>());
						idSet.add(row.get(prop.getName()));
					}
				}
				rowObj.endInit();
			}
		}

		// Grouping by entity number lets one cache load serve every reference parameter that
		// targets the same base data entity.
		Map<String, Set<CtBotpRefQueryParameter>> refQueryParamGroups = new HashMap<>(
				queryParameter.getQueryRefIdProps().size());
		for (Entry<DynamicSimpleProperty, CtBotpRefQueryParameter> entry : queryParameter.getQueryRefIdProps()
				.entrySet()) {
			Set<CtBotpRefQueryParameter> set = refQueryParamGroups
					.computeIfAbsent(entry.getValue().getRefEntityNumber(), s -> new HashSet<>(1));
			set.add(entry.getValue());
		}

		for (Entry<String, Set<Object>> refBDItem : refBdIds.entrySet()) {
			String bdEntityNumber = refBDItem.getKey();
			Set<Object> idSet = refBDItem.getValue();

			Set<CtBotpRefQueryParameter> refQueryParams = refQueryParamGroups.get(bdEntityNumber);
			if (refQueryParams.isEmpty())
				continue;

			// Takes the union of the fields requested by all parameters in the group, so the
			// trimmed type carries every field any of them reads.
			Set<String> selectFields = new HashSet<>();
			for (CtBotpRefQueryParameter refQueryParameter : refQueryParams) {
				selectFields.addAll(refQueryParameter.getRefProp1s());
			}

			MainEntityType subType = (MainEntityType) EntityMetadataCache
					.getSubDataEntityType(refBDItem.getKey(), selectFields);

			// The result is keyed by id; a row whose id is absent from this map is left unchanged
			// by the nonNull check below.
			Map<Object, DynamicObject> bdObjs = BusinessDataServiceHelper.loadFromCache(idSet.toArray(), subType);

			RowDataModel rowDataModel = new RowDataModel(subType.getName(), subType);
			for (DynamicObject row : rows) {
				row.beginInit();
				for (CtBotpRefQueryParameter refQueryParam : refQueryParams) {
					DynamicSimpleProperty refIdProp = refQueryParam.getRefIdProp();
					Object bdId = refIdProp.getValueFast(row);
					DynamicObject bdObj = bdObjs.get(bdId);
					if (Objects.nonNull(bdObj)) {
						rowDataModel.setRowContext(bdObj);
						// The key is the property path read through RowDataModel from the loaded
						// record, and the value is the alias column it is written to on the row.
						for (Entry<String, String> refPropItem : refQueryParam.getRefFullPropAlias().entrySet()) {
							Object fldValue = rowDataModel.getValue(refPropItem.getKey());

							if (fldValue instanceof DynamicObject) {
								// A nested reference is reduced to its primary key, so the alias
								// column holds a plain id rather than an object.
								fldValue = ((DynamicObject) fldValue).getPkValue();
							}

							row.set(refPropItem.getValue(), fldValue);
						}
					}
				}
				row.endInit();
			}
		}

		return rows;
	}

	/**
	 * Runs the same row reading as query but skips the base data load; the map is empty when no
	 * rows match or no reference id properties are configured.
	 */
	public Map<String, Set<Object>> queryBaseIds(CtBotpQueryParameter queryParameter, QFilter[] qFilters) {

		String selectSQLString = queryParameter.getSelectString();
		// select ..., xxx from ...
		DynamicObjectCollection rows = new DynamicObjectCollection(queryParameter.getQueryEntityType(), null);
		Map<String, Set<Object>> refBdIds = new HashMap<>();
		try (DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), queryParameter.getEntityNumber(),
				selectSQLString, qFilters)) {
			while (ds.hasNext()) {
				Row row = ds.next();
				DynamicObject rowObj = new DynamicObject(queryParameter.getQueryEntityType());
				rows.add(rowObj);

				rowObj.beginInit();

				for (DynamicComplexProperty prop : queryParameter.getQueryComplexProps()) {
					prop.setValueFast(rowObj, row.get(prop.getName()));
				}

				for (DynamicSimpleProperty prop : queryParameter.getQueryProps()) {
					prop.setValueFast(rowObj, row.get(prop.getName()));

					// collect referenced base data ids per referenced entity
					if (queryParameter.getQueryRefIdProps().containsKey(prop)) {
						Set<Object> idSet = refBdIds.computeIfAbsent(
								queryParameter.getQueryRefIdProps().get(prop).getRefEntityNumber(), s -> new HashSet<>());
						idSet.add(row.get(prop.getName()));
					}
				}
				rowObj.endInit();
			}
		}

		return refBdIds;
	}
}
