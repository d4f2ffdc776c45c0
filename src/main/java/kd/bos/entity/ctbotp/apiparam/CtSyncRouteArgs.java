/*
 * Names the source and target tenant, account and entity of a route, and lists the bill id links
 * between them.
 */
package kd.bos.entity.ctbotp.apiparam;

import java.util.List;

import kd.bos.entity.ctbotp.link.CtBillIdLink;
import lombok.Getter;
import lombok.Setter;

/**
 * Body of addSyncRoute: the entity route and the source to target bill id pairs.
 */
public class CtSyncRouteArgs {

    /**
     * Because the second letter is lowercase, Lombok's getStenantCode already gives the property
     * stenantCode, the same as ttenantCode. The camel-cased s- and t- fields below need
     * hand-written accessors to keep their own names.
     */
    @Getter @Setter private String stenantCode;
    private String sAccountId;
    private String sEntityKey;
    @Getter @Setter private String ttenantCode;
    private String tAccountId;
    private String tEntityKey;
    /**
     * Each link pairs a source bill id with a target bill id; the list is stored as given.
     */
    @Getter @Setter private List<CtBillIdLink> billIdLinks;

    public String getsAccountId() {
        return sAccountId;
    }

    public void setsAccountId(String sAccountId) {
        this.sAccountId = sAccountId;
    }

    public String getsEntityKey() {
        return sEntityKey;
    }

    public void setsEntityKey(String sEntityKey) {
        this.sEntityKey = sEntityKey;
    }

    public String gettAccountId() {
        return tAccountId;
    }

    public void settAccountId(String tAccountId) {
        this.tAccountId = tAccountId;
    }

    public String gettEntityKey() {
        return tEntityKey;
    }

    public void settEntityKey(String tEntityKey) {
        this.tEntityKey = tEntityKey;
    }
}
