/*
 * Declares no members of its own; all behaviour comes from AbstractCtCtDistributeLogic.
 */
package kd.bos.service.ctbotp.track.distlogic;

public class CtWeightLogic extends AbstractCtCtDistributeLogic {
}
