/*
 * Works out which organizations the current user may use as the target main organization during a
 * conversion, and keeps the answer for the life of this instance. The first loadPermOrgResult call
 * builds the result and later calls return the same object. isHasRight decides whether the
 * permission check is skipped, reading an option variable first and falling back to the push
 * arguments.
 */
package kd.bos.service.ctbotp.convert.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ctbotp.runtime.CtPushArgs;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class CtPermOrgManager {

	private CtMainOrgContext context;

	/**
	 * Stays null until the first loadPermOrgResult call and is not replaced afterwards.
	 */
	private HasPermOrgResult permOrgResult = null;

	public CtPermOrgManager(CtMainOrgContext context) {
		this.context = context;
	}

	public HasPermOrgResult loadPermOrgResult() {
		if (this.permOrgResult != null) {
			return this.permOrgResult;
		}
		boolean isBindNewPerm = PermissionServiceHelper.isBindingAddNewPermission(context.getTargetMainType().getName());

		// A caller that already holds the right skips the organization permission lookup, even
		// when the target type is bound to the new permission model.
		if (isHasRight())
			isBindNewPerm = false;
		if (isBindNewPerm) {
			long userId = Long.parseLong(RequestContext.get().getUserId());
			permOrgResult = PermissionServiceHelper.getAllPermOrgs(userId,
					context.getConvertContext().getInputArgs().getAppId(), context.getTargetMainType().getName(),
					"47156aff000000ac");
		} else {
			// Grants every organization: hasAllOrgPerm is true while the list is empty, so callers
			// must check hasAllOrgPerm before reading the list.
			permOrgResult = new HasPermOrgResult() {
				public boolean hasAllOrgPerm() {
					return true;
				}

				@Override
				public List<Long> getHasPermOrgs() {
					return new ArrayList<>();
				}
			};
		}
		return permOrgResult;
	}


	public boolean isHasRight() {
		// The botp_hasright option overrides the push arguments, but a blank value falls back to
		// them; any text other than "true" (case-insensitive) gives false.
		if (context.getConvertContext().getOption().containsVariable("botp_hasright")) {
			String hasRight = context.getConvertContext().getOption()
				    .getVariableValue("botp_hasright", String.valueOf(false));
    	    if(StringUtils.isBlank(hasRight)){
    	    	return ((CtPushArgs)context.getConvertContext().getInputArgs()).isHasRight();
    	    }else{
    	    	return Boolean.parseBoolean(hasRight);
    	    }
		} else {
			return ((CtPushArgs)context.getConvertContext().getInputArgs()).isHasRight();
		}
	}
}
