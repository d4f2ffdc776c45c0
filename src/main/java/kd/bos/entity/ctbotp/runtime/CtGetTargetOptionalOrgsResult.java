package kd.bos.entity.ctbotp.runtime;

/**
 * Business organizations the target bill may take, as the convert result manager keeps them.
 * The module reads none of its contents.
 */
public class CtGetTargetOptionalOrgsResult {
}
