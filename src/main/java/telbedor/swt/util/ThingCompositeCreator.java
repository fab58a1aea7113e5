package telbedor.swt.util;

import java.lang.reflect.Field;

import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.annotation.ActionField;

/**
 * Creates the widgets of a composite thing (a view) in a new action context. The new context's
 * globals hold parentContext (the caller's context), actionContext (the new context itself) and
 * parent (the caller's parent widget); the view's builder puts its widgets there by name.
 */
public class ThingCompositeCreator {
	private final Thing thing;
	/**
	 * Each creator has its own context, so views made by separate creators keep separate
	 * variables.
	 */
	private final ActionContext newActionContext = new ActionContext();
	private Thing compositeThing;

	public ThingCompositeCreator(Thing thing, ActionContext actionContext) {
		this.thing = thing;
		newActionContext.g().put("parentContext", actionContext);
		newActionContext.g().put("actionContext", newActionContext);
		// The parent comes from the caller's context, and the view's widgets are created under it.
		newActionContext.g().put("parent", actionContext.getObject("parent"));
	}

	public void setCompositeThing(Thing compositeThing) {
		this.compositeThing = compositeThing;
	}

	public ActionContext getNewActionContext() {
		return newActionContext;
	}

	/** Runs the composite thing's create action and returns what it made. */
	public Object create() {
		// compositeThing, when set, is created in place of thing.
		Thing composite = compositeThing != null ? compositeThing : thing;
		return composite.doAction("create", newActionContext);
	}

	/** Like create(), then sets obj's @ActionField fields from the new context's variables of the same name. */
	public Object create(Object obj) {
		Object result = create();
		// Superclasses are walked too, so inherited @ActionField fields get set. A field with no
		// variable of the same name keeps its value.
		for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.isAnnotationPresent(ActionField.class) && newActionContext.containsKey(f.getName())) {
					try {
						// Needed so private fields can be set.
						f.setAccessible(true);
						f.set(obj, newActionContext.get(f.getName()));
					} catch (IllegalAccessException e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
		return result;
	}
}
