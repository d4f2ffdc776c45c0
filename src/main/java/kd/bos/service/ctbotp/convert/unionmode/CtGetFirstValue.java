package kd.bos.service.ctbotp.convert.unionmode;

/**
 * 得到第一个值的模式
 */
public class CtGetFirstValue extends AbstractCtUnionMode{
	
}
