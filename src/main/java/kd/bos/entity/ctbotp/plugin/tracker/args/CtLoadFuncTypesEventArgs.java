package kd.bos.entity.ctbotp.plugin.tracker.args;

import kd.bos.entity.function.FunctionTypes;
import lombok.Getter;
import lombok.Setter;

/**
 * When the function types that rule formulas may use are loaded; a plug-in may replace them.
 */
@Getter
@Setter
public class CtLoadFuncTypesEventArgs {

    private FunctionTypes funcTypes;

    public CtLoadFuncTypesEventArgs(FunctionTypes funcTypes) {
        this.funcTypes = funcTypes;
    }
}
