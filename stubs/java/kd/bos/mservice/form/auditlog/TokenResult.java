// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.mservice.form.auditlog;

/** Answer of the app token call: {"data": {"app_token": ...}}. */
public class TokenResult {

    private TokenData data;

    public TokenData getData() {
        return data;
    }

    public void setData(TokenData data) {
        this.data = data;
    }

    public static class TokenData {
        private String app_token;

        public String getApp_token() {
            return app_token;
        }

        public void setApp_token(String app_token) {
            this.app_token = app_token;
        }
    }
}
