/*
 * Sends a link-add request to another tenant through its remote API instead of writing anything
 * locally. init stores the arguments. operateAdd then posts them as JSON to the ADDLINKS endpoint
 * of the target tenant and account. An empty reply, or a reply whose errorCode is not "0", becomes
 * a KDBizException. init has to run before operateAdd, because the post reads the stored
 * arguments.
 */
package kd.bos.service.ctbotp.service;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ctbotp.constants.CtApiUrlEnum;
import kd.bos.entity.ctbotp.link.CtAddLinkArgs;
import kd.bos.exception.KDBizException;
import kd.bos.service.ctbotp.utils.CtBotpApiUtils;

import org.apache.commons.collections.MapUtils;

public class CtBillLkAddDownTenantServiceImpl implements ICtBillLkAddService{
    private static final String BOS_MSERVICE_BOTP = "bos-mservice-ctbotp";
    private CtAddLinkArgs ctAddLinkArgs;
    @Override
    public void init(CtAddLinkArgs ctAddLinkArgs) {
        this.ctAddLinkArgs = ctAddLinkArgs;
    }

    @Override
    public void toDownTenantAddLk(){
        // The whole argument object is serialized, so the receiving tenant gets the same header
        // keys and link items the caller passed in.
        String result = CtBotpApiUtils.post(ctAddLinkArgs.gettTenantCode(), ctAddLinkArgs.gettAccountId(),
            CtApiUrlEnum.ADDLINKS, SerializationUtils.toJsonString(ctAddLinkArgs));
        // A blank body and a body that parses to an empty map (checked next) both raise the same
        // message.
        if (StringUtils.isEmpty(result)){
            throw new KDBizException(ResManager.loadKDString("调用新增关联关系接口异常，返回结果为空",
                    "CtBillLkAddDownTenantServiceImpl_1", BOS_MSERVICE_BOTP, new Object[0]));
        }
        Map<String, Object> openApiResult = SerializationUtils.fromJsonString(result, Map.class);
        if (MapUtils.isEmpty(openApiResult)){
            throw new KDBizException(ResManager.loadKDString("调用新增关联关系接口异常，返回结果为空",
                    "CtBillLkAddDownTenantServiceImpl_1", BOS_MSERVICE_BOTP, new Object[0]));
        }
        // 接口返回错误信息则直接转换为异常抛出
        String errorMsg = null;
        // errorCode is compared as the string "0", and any other value counts as failure. For
        // example, {"errorCode":"500","message":""} has a blank message, so the thrown text is the
        // formatted message carrying 500.
        if (openApiResult != null && !openApiResult.get("errorCode").equals("0")) {
            Object message = openApiResult.get("message");
            // A non-blank message from the remote side is passed through unchanged; otherwise the
            // error code is formatted into a local message.
            if (StringUtils.isNotBlank(message)) {
                errorMsg = message.toString();
            } else {
                errorMsg = String.format(
                        ResManager.loadKDString("调用新增关联关系接口异常，请查看日志。错误码：%s",
                                "CtBillLkAddDownTenantServiceImpl_0", BOS_MSERVICE_BOTP,
                                new Object[0]),
                        openApiResult.get("errorCode"));
            }
            throw new KDBizException(errorMsg);
        }
    }
    @Override
    public void operateAdd() {
        // On success this returns normally, and no local route or tracker rows are written on this
        // path.
        toDownTenantAddLk();
    }
}
