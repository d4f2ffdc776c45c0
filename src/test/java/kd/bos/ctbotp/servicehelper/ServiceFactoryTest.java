/*
 * Checks the service factory: a registered name and its class give one shared instance, an added
 * alias maps to that same instance, and an unknown name fails with a message built from the name.
 */
package kd.bos.ctbotp.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.service.ctbotp.tccservice.CtBotpDeleteLinkTCCService;
import kd.bos.service.ctbotp.tccservice.CtBotpLinkTCCService;

class ServiceFactoryTest {

    @Test
    void registeredServicesResolveByNameAsOneInstance() {
        // Lookup by name and by class must return the very same object, not two instances.
        Object link = ServiceFactory.getService("CtBotpLinkTCCService");
        assertInstanceOf(CtBotpLinkTCCService.class, link);
        assertSame(link, ServiceFactory.getService(CtBotpLinkTCCService.class));
        assertInstanceOf(CtBotpDeleteLinkTCCService.class, ServiceFactory.getService(CtBotpDeleteLinkTCCService.class));

        // The alias maps to the class name, so it resolves to the instance already held for that
        // class.
        ServiceFactory.putService("t3_linkService", CtBotpLinkTCCService.class.getName());
        assertSame(link, ServiceFactory.getService("t3_linkService"));
    }

    @Test
    void unknownNameFailsWithItsMessage() {
        // The assertion pins the full message text, so any change to its wording breaks this test.
        RuntimeException e = assertThrows(RuntimeException.class, () -> ServiceFactory.getService("t3_noSuchService"));
        assertEquals("t3_noSuchService对应的服务实现在ctbotp未找到", e.getMessage());
    }
}
