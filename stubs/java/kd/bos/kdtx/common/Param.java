// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.kdtx.common;

import java.io.Serializable;

/** Parameters of a TCC service call. */
public interface Param extends Serializable {
}
