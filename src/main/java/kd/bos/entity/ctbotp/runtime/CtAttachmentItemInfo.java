package kd.bos.entity.ctbotp.runtime;

/**
 * One attachment of a bill's attachment panel, as the result managers list them per panel.
 * The module reads none of its contents.
 */
public class CtAttachmentItemInfo {
}
