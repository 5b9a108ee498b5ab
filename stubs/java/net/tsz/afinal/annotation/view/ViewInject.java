// Stand-in for afinal's @ViewInject: marks an activity field that FinalActivity fills from the layout
// and wires to handler methods named here.
package net.tsz.afinal.annotation.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ViewInject {
	/** view id in the layout */
	int id();
	/** public method name(View) of the activity */
	String click() default "";
	/** public method name(AdapterView, View, int, long) */
	String itemClick() default "";
	/** public method boolean name(AdapterView, View, int, long); "" = none */
	String itemLongClick() default "";
	/** public method name(View, boolean), called on focus change */
	String itemFocusClick() default "";
	/** View.VISIBLE/INVISIBLE/GONE; -1 leaves it as the layout has it */
	int visibility() default -1;
	/** string resource set as the text; 0 = none */
	int textId() default 0;
	/** false disables the view */
	boolean enabled() default true;
	/** "r,g,b": text colour of a TextView, background colour of any other view */
	String rgb() default "";
	/** set as the view's tag (an Integer); -1 = none */
	int tag() default -1;
}
