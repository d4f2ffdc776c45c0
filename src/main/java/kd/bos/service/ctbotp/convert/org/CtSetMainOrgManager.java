/*
 * Declares an empty public class with no members or behavior.
 */
package kd.bos.service.ctbotp.convert.org;

public class CtSetMainOrgManager {

}
