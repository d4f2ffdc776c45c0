/*
 * Empty subclass of CtSaveMappingField that adds nothing to the inherited mapping behavior.
 */
package kd.bos.service.ctbotp.save.mapping;

public class AbstractCtSaveMappingOrgSplitField extends CtSaveMappingField {

}
