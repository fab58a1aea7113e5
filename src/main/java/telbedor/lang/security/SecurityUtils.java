package telbedor.lang.security;

import org.xmeta.ActionContext;
import org.xmeta.World;

import telbedor.lang.executor.Executor;

/**
 * Permission checks. Editing things is permitted unless the world is set read-only
 * (world data "telbedor.readOnly" is true).
 */
public class SecurityUtils {
	public static final String READ_ONLY = "telbedor.readOnly";

	public static boolean isEditThingPermitted(ActionContext actionContext, boolean showMessage) {
		// Only a Boolean TRUE makes the world read-only; a missing value or the string "true" does
		// not.
		if (Boolean.TRUE.equals(World.getInstance().getData(READ_ONLY))) {
			if (showMessage) {
				// When showMessage is set, the refusal is only logged.
				Executor.warn(SecurityUtils.class.getName(), "Editing things is not permitted: the world is read-only.");
			}
			return false;
		}
		return true;
	}
}
