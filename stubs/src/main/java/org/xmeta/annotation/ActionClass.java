// Stand-in for the thing engine: marks a class whose instance actions get their object from a static creator.
package org.xmeta.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ActionClass {
	/** Name of the static method, taking the ActionContext, that gives the instance. */
	String creator();
}
