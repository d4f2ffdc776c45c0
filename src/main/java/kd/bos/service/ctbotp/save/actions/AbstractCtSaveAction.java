/*
 * Base class for the steps of the save pipeline. Each step shares one CtSaveContext and one
 * CtSaveResultManager, both given in the constructor. Callers invoke action(), which returns
 * without doing anything once the shared context's skip flag is set, so one step can stop every
 * step after it. Otherwise action() runs the doAction hook that subclasses override.
 */
package kd.bos.service.ctbotp.save.actions;

import kd.bos.service.ctbotp.save.CtSaveContext;
import kd.bos.service.ctbotp.save.CtSaveResultManager;
import kd.bos.service.ctbotp.save.CtSingleSaveContext;
import kd.bos.service.ctbotp.save.batchrequest.CtSaveBatchRequestManager;

public abstract class AbstractCtSaveAction {

    protected CtSaveContext context;

    /**
     * The constructor does not set this field, so it stays null unless a subclass assigns it.
     */
    protected CtSingleSaveContext ctSingleSaveContext;

    protected CtSaveResultManager resultManager;

    /**
     * Not set by the constructor; callers must use the setter before a step reads it.
     */
    protected CtSaveBatchRequestManager batchRequestManager;

    public CtSaveBatchRequestManager getBatchRequestManager() {
        return batchRequestManager;
    }

    public void setBatchRequestManager(CtSaveBatchRequestManager batchRequestManager) {
        this.batchRequestManager = batchRequestManager;
    }

    public CtSaveContext getContext() {
        return context;
    }

    public void setContext(CtSaveContext context) {
        this.context = context;
    }

    public CtSaveResultManager getResultManager() {
        return resultManager;
    }

    public void setResultManager(CtSaveResultManager resultManager) {
        this.resultManager = resultManager;
    }

    public AbstractCtSaveAction(CtSaveContext context,
        CtSaveResultManager resultManager) {
        this.context = context;
        this.resultManager = resultManager;
    }

    /**
     * Checks the shared skip flag first, so a step queued after one that set the flag does no
     * work.
     */
    public void action() {
        if (context.isSkipNextAction()) {
            return;
        }
        doAction();
    }

    /**
     * Empty by default, so a subclass that does not override it makes action() a no-op.
     */
    protected void doAction(){};
}
