/*
 * Adds nothing of its own; it keeps the base request's fields and write unchanged.
 */
package kd.bos.service.ctbotp.convert.batchrequest;

public class CtUnitConvertRequest extends CtSetValueRequest {


}
