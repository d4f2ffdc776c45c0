/*
 * Base of the conversion action pipeline: each subclass is one step, and its action() runs
 * setProcess and then doAction unless the skip flag is set. An action gets the whole-conversion
 * context and result manager from its constructor, and rule-level and optional batch-level
 * contexts and managers through setters. The accessors for the model proxy, source row group,
 * target entity set and skip flag prefer the batch object when it is set and otherwise fall back
 * to the rule object. So ruleContext and ruleResultManager must be set before these accessors are
 * used when no batch is present.
 */
package kd.bos.service.ctbotp.convert.actions;

import kd.bos.entity.ctbotp.CtExtendedDataEntitySet;
import kd.bos.service.ctbotp.business.datamodel.CtDrawDataModel;
import kd.bos.service.ctbotp.convert.CtConvertContext;
import kd.bos.service.ctbotp.convert.CtConvertResultManager;
import kd.bos.service.ctbotp.convert.CtSingleBatchContext;
import kd.bos.service.ctbotp.convert.CtSingleBatchResultManager;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.service.ctbotp.convert.CtSingleRuleResultManager;
import kd.bos.service.ctbotp.convert.group.CtSourceRowsGroup;

public abstract class AbstractCtConvertAction {

    /**
     * 转换上下文
     */
    protected CtConvertContext context;

    /**
     * 单个规则转换的上下文
     */
    protected CtSingleRuleContext ruleContext;

    /**
     * 单个规则对若干个单据上下文
     */
    protected CtSingleBatchContext batchContext;

    /**
     * 转换结果管理器
     */
    protected CtConvertResultManager resultManager;
    /**
     * 单个规则处理的结果管理器
     */
    protected CtSingleRuleResultManager ruleResultManager;
    /**
     * 单个规则对若干个单据的结果管理器
     */
    protected CtSingleBatchResultManager batchResultManager;

    /**
     * Sets only the whole-conversion context and manager; the rule and batch members stay null
     * until their setters are called.
     */
    public AbstractCtConvertAction(CtConvertContext context,
                                   CtConvertResultManager resultManager) {
        this.context = context;
        this.resultManager = resultManager;
    }

    /**
     * getter setter
     */
    public CtConvertContext getContext() {
        return context;
    }

    public void setContext(CtConvertContext context) {
        this.context = context;
    }

    public CtSingleRuleContext getRuleContext() {
        return ruleContext;
    }

    public void setRuleContext(CtSingleRuleContext ruleContext) {
        this.ruleContext = ruleContext;
    }

    public CtSingleBatchContext getBatchContext() {
        return batchContext;
    }

    public void setBatchContext(CtSingleBatchContext batchContext) {
        this.batchContext = batchContext;
    }

    public CtConvertResultManager getResultManager() {
        return resultManager;
    }

    public void setResultManager(CtConvertResultManager resultManager) {
        this.resultManager = resultManager;
    }

    public CtSingleRuleResultManager getRuleResultManager() {
        return ruleResultManager;
    }

    public void setRuleResultManager(CtSingleRuleResultManager ruleResultManager) {
        this.ruleResultManager = ruleResultManager;
    }

    public CtSingleBatchResultManager getBatchResultManager() {
        return batchResultManager;
    }

    public void setBatchResultManager(CtSingleBatchResultManager batchResultManager) {
        this.batchResultManager = batchResultManager;
    }

    public CtDrawDataModel getModelProxy(){
        if (this.batchContext != null){
            return this.batchContext.getModelProxy();
        }
        // Without a batch context this reads ruleContext, which must then be non-null.
        return this.ruleContext.getModelProxy();
    }

    public CtSourceRowsGroup getSourceRowsGroupRoot(){
        if (this.batchContext != null){
            return this.batchContext.getSourceRowsGroupRoot();
        }
        // Falls back to the root group held by the rule compiler's link entity map.
        return this.ruleContext.getRuleCompiler().getLinkEntityMap().getSourceRowsGroup();
    }

    /**
     * 目标的商务对象
     */
    public CtExtendedDataEntitySet getTargetExtendedDataEntities(){
        if (this.batchResultManager != null){
            return this.batchResultManager.getTargetExtendedDataEntities();
        }
        return this.ruleResultManager.getTargetExtendedDataEntities();
    }

    public void setTargetExtendedDataEntities(CtExtendedDataEntitySet targetExtSet){
        // With a batch manager only its entity set is replaced; the rule manager keeps its own.
        if (this.batchResultManager != null){ this.batchResultManager.setTargetExtendedDataEntities(targetExtSet
        ); return; }
        this.ruleResultManager.setTargetExtendedDataEntities(targetExtSet);
    }

    /**
     * With a batch manager, either the batch flag or the rule flag being true skips.
     * ruleResultManager must then be non-null as well.
     */
    public boolean isSkipNextAction(){
        if (this.batchResultManager != null){
            return this.batchResultManager.isSkipNextAction() || this.ruleResultManager.isSkipNextAction();
        }
        return this.ruleResultManager.isSkipNextAction();
    }

    /**
     * With a batch manager only the batch flag is written. Setting true here skips the following
     * actions.
     */
    public void setSkipNextAction(boolean skipNextAction){
        // Writing false here on the batch path leaves a true rule flag in place, so
        // isSkipNextAction can still return true afterwards.
        if (this.batchResultManager != null){
            this.batchResultManager.setSkipNextAction(skipNextAction);
            return;
        }
        this.ruleResultManager.setSkipNextAction(skipNextAction);
    }

    /**
     * 执行当前Action
     */
    public void action(){
        if (!this.isSkipNextAction()){ //未要求跳过时才执行
            // Progress is set before doAction, so it already names this step if doAction throws.
            setProcess();
            doAction();
        }
    }

    /**
     * 实现逻辑
     */
    protected void doAction(){

    }

    /**
     * 设置处理进度
     */
    protected abstract void setProcess();
}
