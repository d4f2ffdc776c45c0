// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.service.operation;

public class Invalid extends EntityOperateService {
}
