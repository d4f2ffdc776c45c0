// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.nameversion;

import java.util.Date;

import kd.bos.dataentity.entity.LocaleString;

/** A basedata record's name valid from a date on. */
public class NameVersionEntry {
    private final LocaleString name;
    private final Date startDate;

    public NameVersionEntry(LocaleString name, Date startDate) {
        this.name = name;
        this.startDate = startDate;
    }

    public LocaleString getName() {
        return name;
    }

    public Date getStartDate() {
        return startDate;
    }
}
