/*
 * Looks up tenant and account records in the ctsy_tenant entity and fetches bill data from another
 * tenant through the API post helper. Local lookups go through BusinessDataServiceHelper with
 * QFilter conditions; the remote call serializes a request body to JSON, posts it, and parses the
 * data entry of the response into a track data entity.
 */
package kd.bos.service.ctbotp.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ctbotp.CtTrackDataEntity;
import kd.bos.entity.ctbotp.constants.CtApiUrlEnum;
import kd.bos.entity.ctbotp.tenant.TenantInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CtBotpTenantUtils {
    /**
     * Every query in this class reads this entity.
     */
    private static String CTSY_TENANT = "ctsy_tenant";// 多租户-租户/账户关系表

    /**
     * 【内置方法-请勿直接使用】用于本租户数据初始化，获取【集团租户】租户ID和数据中心ID
     * @return
     */
    public static TenantInfo getGroupTenantInfo(){

        List<QFilter> qFilters = new ArrayList<>(8);
        // Only enabled records with tenant type 0 qualify; the loaded record supplies the tenant
        // id and account id of the returned TenantInfo.
        qFilters.add(new QFilter("enable","=","1"));
        qFilters.add(new QFilter("tenanttype","=","0"));
        DynamicObject tenant = BusinessDataServiceHelper.loadSingle(CTSY_TENANT,qFilters.toArray(new QFilter[0]));
        return TenantInfo.create(tenant.getString("tenantid"),tenant.getString("accountid"));
    }

    /**
     *
     * 返回数据实体格式|TrackDateEntityModle
     * @param tenantCode
     * @param accountId
     * @param billNumber 单据编码
     * @param billId 单据id
     * @return
     */
    public static CtTrackDataEntity getCtTrackDataEntity(String tenantCode,String accountId,String billNumber,Long billId){
        //获取远程租户单据数据
        Map<String, Object> body=new HashMap<>();
        body.put("entityNumber",billNumber);
        body.put("id",billId);
        // The body carries entityNumber and id; the response JSON is read as a map, and its data
        // entry is turned into a string with toString and parsed again as CtTrackDataEntity.
        String openApiResultStr = CtBotpApiUtils.post(tenantCode,accountId,CtApiUrlEnum.GETBILLDATA, SerializationUtils.toJsonString(body));
        Map<String,Object> openApiResult= SerializationUtils.fromJsonString(openApiResultStr, Map.class);

        //远程租户下 源单数据
        CtTrackDataEntity sourceBill=SerializationUtils.fromJsonString(openApiResult.get("data").toString(),CtTrackDataEntity.class);
        return sourceBill;
    }

    /**
     * 根据租户id，账号id查询租户
     * @param tenantId
     * @param accountId
     * @return
     */
    public static DynamicObject getTenantInfoById(String tenantId, String accountId) {
        // Both tenant id and account id must match, since one tenant can appear with several
        // accounts.
        DynamicObject tenant = BusinessDataServiceHelper.loadSingle(CTSY_TENANT, new QFilter[] { new QFilter("tenantid", "=", tenantId), new QFilter("accountid", "=", accountId) });
        return tenant;
    }

    /**
     * 查询获取启用状态的所有租户
     * @return
     */
    public static DynamicObject[] getEnableTenant() {
        QFilter qFilter = new QFilter("enable", "=", "1");
        // Loads only the name, tenantid and accountid fields of each enabled record.
        DynamicObject[] tenants = BusinessDataServiceHelper.load(CTSY_TENANT, "name,tenantid,accountid", new QFilter[] { qFilter });
        return tenants;
    }
}
