package kd.bos.entity.ctbotp.sync;

import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * A sync route: bills of an entity of a source tenant account are sent to an entity of a target
 * tenant account. Routes are equal when their six route fields are.
 */
@EqualsAndHashCode
public class SyncRoute {

    @Getter @Setter private String stenantCode;
    private String sAccountId;
    private String sEntityKey;
    @Getter @Setter private String ttenantCode;
    private String tAccountId;
    private String tEntityKey;
    @EqualsAndHashCode.Exclude @Getter @Setter private Date createTime;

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
