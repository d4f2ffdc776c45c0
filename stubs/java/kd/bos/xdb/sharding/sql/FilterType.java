// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    in_range
}
