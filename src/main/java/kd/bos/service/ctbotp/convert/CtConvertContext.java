/*
 * Holds the mutable state that one conversion run shares between its actions. It carries the task
 * id, the push arguments, the loaded convert rules, the source and target main entity types and
 * their entity numbers, the built service arguments, a push-again check flag and an OperateOption.
 * The engine's actions read and write these fields through plain getters and setters, so a value
 * is only present after the step that sets it has run.
 */
package kd.bos.service.ctbotp.convert;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ctbotp.CtConvertRuleElement;
import kd.bos.entity.ctbotp.runtime.AbstractCtConvertServiceArgs;
import kd.bos.entity.ctbotp.runtime.CtPushArgs;

public class CtConvertContext {
    private Long taskId;
    private CtPushArgs ctPushArgs;
    /**
     * Unlike the other fields this has package visibility, so classes in this package can reach it
     * without the setter.
     */
    List<CtConvertRuleElement> convertRuleElements;
    private BillEntityType sourceMainType;
    private BillEntityType targetMainType;
    //构造下推参数
    private AbstractCtConvertServiceArgs inputArgs;

    private String sourceEntityNumber;
    private String targetEntityNumber;
    /**
     * Read back through isCheckPushAgain(). It defaults to false until setCheckPushAgain is
     * called.
     */
    private boolean isCheckPushAgain;

    public CtPushArgs getCtPushArgs() {
        return ctPushArgs;
    }

    public void setCtPushArgs(CtPushArgs ctPushArgs) {
        this.ctPushArgs = ctPushArgs;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public boolean isCheckPushAgain() {
        return isCheckPushAgain;
    }

    public void setCheckPushAgain(boolean checkPushAgain) {
        isCheckPushAgain = checkPushAgain;
    }

    /**
     * 业务处理方式
     */
    private OperateOption option = OperateOption.create();

    public BillEntityType getSourceMainType() {
        return sourceMainType;
    }

    public void setSourceMainType(BillEntityType sourceMainType) {
        this.sourceMainType = sourceMainType;
    }

    public BillEntityType getTargetMainType() {
        return targetMainType;
    }

    public void setTargetMainType(BillEntityType targetMainType) {
        this.targetMainType = targetMainType;
    }

    public List<CtConvertRuleElement> getConvertRuleElements() {
        return convertRuleElements;
    }

    public void setConvertRuleElements(List<CtConvertRuleElement> convertRuleElements) {
        this.convertRuleElements = convertRuleElements;
    }

    public AbstractCtConvertServiceArgs getInputArgs() {
        return inputArgs;
    }

    public void setInputArgs(AbstractCtConvertServiceArgs inputArgs) {
        this.inputArgs = inputArgs;
    }

    /**
     * No setter exists, so this always returns the same OperateOption created when the context was
     * constructed. Changes to the option must be made on the returned object.
     */
    public OperateOption getOption() {
        return option;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNUmber) {
        this.targetEntityNumber = targetEntityNUmber;
    }
}
