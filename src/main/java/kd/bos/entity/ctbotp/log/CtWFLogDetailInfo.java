/*
 * Mutable detail bean with an entity key, link entry key, tNumber and tdbRouteKey. Lombok builds
 * every accessor except those for tNumber, whose getTNumber and setTNumber are written out.
 */
package kd.bos.entity.ctbotp.log;

import lombok.Getter;
import lombok.Setter;

/**
 * Detail of a write-back finished log.
 */
public class CtWFLogDetailInfo {

    @Getter @Setter private String entityKey;
    @Getter @Setter private String linkEntryKey;
    private String tNumber;
    @Getter @Setter private String tdbRouteKey;

    public String getTNumber() {
        return tNumber;
    }

    public void setTNumber(String tNumber) {
        this.tNumber = tNumber;
    }
}
