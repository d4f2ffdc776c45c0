// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.service;

import java.util.Date;

/** The server's clock. */
public class TimeService {

    public Date getCurrentSystemTime() {
        return new Date();
    }
}
