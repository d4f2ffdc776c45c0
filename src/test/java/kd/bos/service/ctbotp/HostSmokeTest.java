package kd.bos.service.ctbotp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/** The host answers a bad call with an error answer, not a crash. */
class HostSmokeTest {

    @Test
    void unknownPathAndUnparsableBodyGetErrorAnswers() {
        JSONObject unknown = HostFixture.getApi("/no/such/path");
        assertFalse(unknown.getBooleanValue("status"), unknown.toJSONString());
        assertNotNull(unknown.getString("message"));

        JSONObject badBody = HostFixture.postApi("/ctbotp/getAutoMatchFields", "{not json");
        assertFalse(badBody.getBooleanValue("status"), badBody.toJSONString());
    }
}
