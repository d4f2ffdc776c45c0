/*
 * Serves three open API endpoints under /openapi/ctbotp: a list of business objects flagged for
 * BOTP, a business-cloud tree root labelled with the tenant, and one bill's field values as JSON.
 * The bill path runs getBillData → buildCtTrackDataEntity for the header and for each row of each
 * ordinary entry → getFieldValue per field → getBaseDataName for base-data references. Every field
 * value is turned into a display string. The only state shared between calls is the static logger.
 */
package kd.bos.service.ctbotp.openapi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.ctbotp.CtBizAppTreeBuilder;
import kd.bos.entity.ctbotp.CtTrackDataEntity;
import kd.bos.entity.ctbotp.CtTrackEntityField;
import kd.bos.entity.ctbotp.dto.CtBotpEntityDto;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

@ApiController(value = "bos", desc = "租户数据获取")
@ApiMapping(value = "/openapi/ctbotp")
public class CTBotpOpenApiUtils implements Serializable {

    private static final String BOS_MSERVICE_CTBOTP = "bos-mservice-ctbotp";
    private static final long serialVersionUID = 255449131436879641L;
    private static Log log = LogFactory.getLog(CTBotpOpenApiUtils.class);

    @ApiGetMapping(value = "/getEntityObject", desc = "获取所有业务对象信息")
    public CustomApiResult<List<CtBotpEntityDto>> getEntityObject() {
        List<CtBotpEntityDto> list = new ArrayList<>(16);
        String selectPropStr = "id,number,name,bizappid,appid";

        Set<String> modelTypes = new HashSet<String>(2);
        modelTypes.add("BillFormModel");
        modelTypes.add("BaseFormModel");

        // A row is kept only if it meets all three filters: the botp flag is "1", the model type
        // is bill or base form, and dentityid is not null.
        Set<QFilter> qFilters = new HashSet<>();
        qFilters.add(new QFilter("botp", "=", "1"));
        qFilters.add(new QFilter("modeltype", "in", modelTypes));
        qFilters.add(new QFilter("dentityid", "is not null", null));

        DynamicObject[] entityObjects =
            BusinessDataServiceHelper.load("bos_entityobject", selectPropStr, qFilters.toArray(new QFilter[0]));

        for (DynamicObject dynamicObject : entityObjects) {
            CtBotpEntityDto dto = new CtBotpEntityDto();
            // The dto made just above is dropped for a null element, so a null entry adds nothing
            // to the list.
            if (dynamicObject == null) {
                continue;
            } else {
                dto.setId(dynamicObject.getString("id"));
                dto.setNumber(dynamicObject.getString("number"));
                // The name column is read as a multi-language value, and its localized text
                // becomes the DTO name.
                dto.setName(((OrmLocaleValue) dynamicObject.get("name")).getLocaleValue());
                DynamicObject object = (DynamicObject) dynamicObject.get("bizappid");
                // With no business app, the app and cloud fields of the DTO stay unset, but the
                // DTO is still added.
                if (object != null) {

                    dto.setBizAppId(String.valueOf(object.getPkValue()));
                    dto.setBizAppIdName(object.getString("name"));

                    // The dotted path reads number and name from the cloud that the business app
                    // references.
                    dto.setBizcloudNumber(object.getString("bizcloud.number"));
                    dto.setBizcloudName(object.getString("bizcloud.name"));
                }
                list.add(dto);
            }

        }
        // An empty result is returned as failure code 10000, not as a success with an empty list.
        if (list.size() > 0) {
            return CustomApiResult.success(list);
        }

        return CustomApiResult.fail("10000", ResManager.loadKDString("获取跨租户BOTP业务对象失败。", "CTBotpOpenApiUtils_0", "bos-mservice-ctbotp"));
    }

    @ApiGetMapping(value = "/getTreeNode", desc = "获取所有云应用")
    public CustomApiResult<CtBizAppTreeBuilder> getTreeNode(@NotNull @ApiParam(value = "租户", required = true) String tenant,
        @NotNull @ApiParam(value = "当前账套", required = true) String accountId) {
        // The tenant only feeds the root node's label.
        CtBizAppTreeBuilder rootNode = buildTreeNodes(tenant);
        if (rootNode != null) {
            return CustomApiResult.success(rootNode);
        }
        return CustomApiResult.fail("10000", ResManager.loadKDString("获取所有云应用失败。", "CTBotpOpenApiUtils_1", "bos-mservice-ctbotp"));

    }

    @ApiPostMapping(value = "/getBillData", desc = "获取表单数据")
    public CustomApiResult<String> getBillData(@ApiParam("表单标识") String entityNumber,
        @ApiParam("单据id") Long id) {
        // No bill for this id and entity number gives failure code 10001.
        DynamicObject data = BusinessDataServiceHelper.loadSingle(id, entityNumber);
        if (data == null) {
            return CustomApiResult.fail("10001", ResManager.loadKDString("获取表单数据失败。", "CTBotpOpenApiUtils_2", "bos-mservice-ctbotp"));
        }
        // The cast requires the entity number to name a bill type.
        BillEntityType datatype = (BillEntityType)data.getDynamicObjectType();
        CtTrackDataEntity ctTrackDataEntity = buildCtTrackDataEntity(data, datatype);
        Map<String, EntityType> allEntities = datatype.getAllEntities();
        Map<String, List<CtTrackDataEntity>> ctTrackDataEntrys = new HashMap<>(allEntities.size());
        for (Map.Entry<String, EntityType> entity : allEntities.entrySet()) {
            EntityType entityType = entity.getValue();
            // Types for which isNotEntryType is true are skipped: the bill header, sub-entries,
            // link entries and tree entries. Only plain entries are listed.
            if (isNotEntryType(entityType)) {
                continue;
            }
            String entryKey = entity.getKey();
            List<CtTrackDataEntity> ctTrackDataEntryList = new LinkedList<>();
            DynamicObjectCollection entryDyns = (DynamicObjectCollection)data.get(entryKey);
            for (DynamicObject entryDyn : entryDyns) {
                CtTrackDataEntity ctTrackDataEntry = buildCtTrackDataEntity(entryDyn, entityType);
                ctTrackDataEntryList.add(ctTrackDataEntry);
            }
            // An entry with zero rows is still put in the map with an empty list.
            ctTrackDataEntrys.put(entryKey, ctTrackDataEntryList);
        }
        ctTrackDataEntity.setEntityEntrys(ctTrackDataEntrys);
        // The header object carries the entry map and is returned as a JSON string.
        return CustomApiResult.success(SerializationUtils.toJsonString(ctTrackDataEntity));
    }

    // 构建动态对象实体信息对象
    private CtTrackDataEntity buildCtTrackDataEntity(DynamicObject data, EntityType datatype) {
        CtTrackDataEntity ctTrackDataEntity = new CtTrackDataEntity();
        ctTrackDataEntity.setEntityKey(datatype.getName());
        // A missing entity display name becomes "". The field display name below has no such
        // check.
        ctTrackDataEntity.setEntityName(datatype.getDisplayName() == null ? "" : datatype.getDisplayName().getLocaleValue());
        List<CtTrackEntityField> ctTrackEntityFieldList = new LinkedList<>();
        // Fields are taken in the map order of getFields, and each gives one CtTrackEntityField
        // with key, display name and string value.
        for (Map.Entry<String, IDataEntityProperty> field : datatype.getFields().entrySet()) {
            String fieldKey = field.getKey();
            IDataEntityProperty prop = field.getValue();
            // 定义字段跟踪对象
            CtTrackEntityField ctTrackEntityField = new CtTrackEntityField();
            ctTrackEntityField.setFieldKey(fieldKey);
            ctTrackEntityField.setName(prop.getDisplayName().getLocaleValue());

            String value = getFieldValue(data, prop, fieldKey);
            ctTrackEntityField.setValue(value);
            ctTrackEntityFieldList.add(ctTrackEntityField);
        }
        ctTrackDataEntity.setFieldList(ctTrackEntityFieldList);
        return ctTrackDataEntity;
    }

    // 获取字段值
    private String getFieldValue(DynamicObject data, IDataEntityProperty property, String fieldKey) {
        // Entry, picture and attachment fields keep this "" value and are not read.
        String value = "";
        if (property instanceof EntryProp || property instanceof PictureProp
            || property instanceof AttachmentProp) {
            return value;
        } else if ((property instanceof BasedataProp)) {// 基础资料
            // A single base-data reference is shown by its name, or by its id when no name can be
            // read.
            DynamicObject basedata = (DynamicObject)data.get(fieldKey);
            value = getBaseDataName(basedata);
        } else if (property instanceof MulBasedataProp) {
            // Each multi-select row holds its base data under fbasedataid. Every name is followed
            // by ";", so items A and B give "A;B;", and no rows give "".
            MulBasedataDynamicObjectCollection MBDCollection = (MulBasedataDynamicObjectCollection)data.get(fieldKey);
            StringBuilder names = new StringBuilder();
            for (DynamicObject dyn : MBDCollection) {
                DynamicObject basedata = (DynamicObject)dyn.get("fbasedataid");
                names.append(getBaseDataName(basedata)).append(";");
            }
            value = names.toString();
        } else if (property instanceof MuliLangTextProp) {
            // A null localized text becomes "".
            String localeValue = ((OrmLocaleValue)data.get(fieldKey)).getLocaleValue();

            value = (localeValue == null) ? "" : localeValue;
        } else {
            // Any other property type is read through getString.
            value = data.getString(fieldKey);
        }
        return value;
    }

    /**
     * 获取基础资料名称
     * @param basedata 基础资料
     * @return 名称，取不到名称时返回id
     */
    private String getBaseDataName(DynamicObject basedata) {
        // Stays null when reading name throws, so the id fallback below is used.
        ILocaleString localeName = null;
        if (basedata == null) {
            return "";
        }
        try {
            localeName = basedata.getLocaleString("name");
        } catch (Exception error) {
            // The exception is only logged and not thrown, so one unreadable name doesn't fail the
            // whole bill.
            log.error(error);
        }
        return (localeName != null) ? localeName.getLocaleValue() : basedata.getString("id");
    }

    /**
     * 非单据单据体类型
     */
    private boolean isNotEntryType(EntityType entityType) {
        // A true result means the caller skips this type when it collects entries.
        return entityType instanceof BillEntityType
            || entityType instanceof SubEntryType
            || entityType instanceof LinkEntryType
            || entityType instanceof TreeEntryType;
    }

    private CtBizAppTreeBuilder buildTreeNodes(String tenant) {
        // 默认展示业务云节点

        CtBizAppTreeBuilder bizAppTreeBuilder = new CtBizAppTreeBuilder();

        // Runtime mode is set before buildTree is called.
        bizAppTreeBuilder.setRuntime(true);

        TreeNode root = bizAppTreeBuilder.buildTree();

        // The root gets the fixed id "rootNode" and an empty parent id, and it is opened. Its
        // label is the localized "业务云" text followed by the tenant in parentheses, e.g. tenant t1
        // gives "业务云(t1)".
        root.setId("rootNode");
        String text = ResManager.loadKDString("业务云", "CTBotpOpenApiUtils_3", "bos-mservice-ctbotp");
        text += "(" + tenant + ")";
        root.setText(text);
        root.setParentid("");
        root.setIsOpened(true);

        bizAppTreeBuilder.setRootNode(root);

        // The builder itself is returned and carries the root node; this method never returns
        // null.
        return bizAppTreeBuilder;

    }
}
