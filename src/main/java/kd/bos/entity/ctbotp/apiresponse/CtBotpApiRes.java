package kd.bos.entity.ctbotp.apiresponse;

/**
 * Base of the typed answers of the cross-tenant API ({@code CtApiUrlEnum.getRes()}).
 */
public class CtBotpApiRes {
}
