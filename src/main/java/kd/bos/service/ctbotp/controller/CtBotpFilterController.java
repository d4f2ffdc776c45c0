/*
 * Serves the filter and F7 selection endpoints under the same /ctbotp path as the main
 * cross-tenant controller. All of them delegate to one CtF7ListBuilder created with the
 * controller. Each method returns the builder's result as success and maps a null result to a
 * failure code in the 2000 range, with a message loaded through ResManager.
 */
package kd.bos.service.ctbotp.controller;

import java.util.List;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ctbotp.apiparam.GetSimpleBaseDataParam;
import kd.bos.entity.ctbotp.apiparam.TenantF7Param;
import kd.bos.entity.ctbotp.apiparam.TranFormulaReq;
import kd.bos.entity.ctbotp.dto.SimpleBaseDataDto;
import kd.bos.entity.ctbotp.dto.TenantF7Dto;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.service.ctbotp.CtF7ListBuilder;

/**
 *
 * 跨租户BOTP
 *
 */
@ApiController(value = "bos", desc = "跨租户BOTP")
@ApiMapping(value = "/ctbotp")
public class CtBotpFilterController {

    /**
     * Resource project key that ResManager pairs with per-message keys such as
     * CtBotpFilterController_0 to find the localized failure text.
     */
    private static final String BOS_MSERVICE_CTBOTP = "bos-mservice-ctbotp";

    private Log log = LogFactory.getLog(CtBotpController.class);
    /**
     * One builder instance serves all four endpoints of this controller and is reused across
     * requests.
     */
    private CtF7ListBuilder ctF7ListBuilder  = new CtF7ListBuilder();

    /**
     *
     * 获取过滤字段
     * */
    @ApiGetMapping(value = "/buildFilterColumns", desc = "获取过滤字段")
    public CustomApiResult<@ApiResponseBody List<Map<String, Object>>> buildFilterColumns(@NotNull @ApiParam(value = "实体标识",
            required = true) String entityNumber,
            @NotNull @ApiParam(value = "是否只有单据头字段", required = true) String onlyHeadField){
        log.info("entityNumber:" + entityNumber);
        // onlyHeadField arrives as a String and is handed to the builder unchanged. Any non-null
        // list, an empty one included, counts as success; only null becomes 2000.
        List<Map<String, Object>> cols = ctF7ListBuilder.buildFilterColumns(entityNumber,onlyHeadField);
        if(cols != null){
            return CustomApiResult.success(cols);
        }
        return CustomApiResult.fail("2000", ResManager.loadKDString("获取过滤字段失败。",
                "CtBotpFilterController_0", BOS_MSERVICE_CTBOTP, new Object[0]));
    }

    /**
     *
     * 翻译表达式
     * */
    @ApiPostMapping(value = "/tranFormula", desc = "翻译表达式")
    public CustomApiResult<String> tranFormula(@Valid @ApiRequestBody(value = "翻译表达式参数",
            required = true) TranFormulaReq tranFormulaReq){
        log.info("tranFormulaReq:" + SerializationUtils.toJsonString(tranFormulaReq));
        // Three fields of the request are unpacked into the builder call. An empty translated
        // string is still non-null and is therefore returned as success.
        String tranExprStr = ctF7ListBuilder.tranFormula(tranFormulaReq.getEntityNumber(),tranFormulaReq.getConditionStr(),tranFormulaReq.getTranExpr());
        if(tranExprStr != null){
            return CustomApiResult.success(tranExprStr);
        }
        return CustomApiResult.fail("2001", ResManager.loadKDString("翻译表达式失败。",
                "CtBotpFilterController_1", BOS_MSERVICE_CTBOTP, new Object[0]));
    }

    @ApiPostMapping(value = "/buildF7Pram", desc = "构建F7列表参数")
    public CustomApiResult<@ApiResponseBody("TenantF7Dto") TenantF7Dto> buildF7Pram(@Valid @ApiRequestBody(value = "构建参数",
            required = true) TenantF7Param tenantF7Param){
        // Only the entity number is logged, not the whole parameter object; a null DTO from the
        // builder becomes 2003.
        log.info("entityNumber:" + tenantF7Param.getEntityNumber());
        TenantF7Dto tenantF7Dto = ctF7ListBuilder.buildF7Pram(tenantF7Param);
        if(tenantF7Dto != null){
            return CustomApiResult.success(tenantF7Dto);
        }
        return CustomApiResult.fail("2003", ResManager.loadKDString("构建F7列表参数失败。",
                "CtBotpFilterController_2", BOS_MSERVICE_CTBOTP, new Object[0]));
    }

    @ApiPostMapping(value = "/buildSimpleBaseData", desc = "构建F7返回数据")
    public CustomApiResult<@ApiResponseBody("SimpleBaseDataDto") SimpleBaseDataDto> buildSimpleBaseData(@Valid @ApiRequestBody(value = "构建参数",
        required = true) GetSimpleBaseDataParam getSimpleBaseDataParam){
        // Unlike the other endpoints, this one logs nothing before delegating; a null DTO becomes
        // 2004.
        SimpleBaseDataDto dataDto = ctF7ListBuilder.buildSimpleBaseData(getSimpleBaseDataParam);
        if(dataDto != null){
            return CustomApiResult.success(dataDto);
        }
        return CustomApiResult.fail("2004", ResManager.loadKDString("构建F7返回数据失败。",
                "CtBotpFilterController_3", BOS_MSERVICE_CTBOTP, new Object[0]));
    }

}
