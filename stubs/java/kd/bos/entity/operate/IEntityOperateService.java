// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.operate;

/** The service running one operation; lifecycle facades get it as "owner". */
public interface IEntityOperateService {
}
