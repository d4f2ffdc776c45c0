/*
 * Picture field mapping that always uses First as its sum type.
 */
package kd.bos.service.ctbotp.convert.mapping;

import kd.bos.entity.ctbotp.CtFieldSumType;

public class CtMappingPictureField extends CtMappingField {
    @Override
    public CtFieldSumType getFieldSumType() {
        return CtFieldSumType.First;
    }
}
