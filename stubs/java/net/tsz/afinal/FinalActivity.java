// Stand-in for afinal's FinalActivity: setContentView(int) fills the @ViewInject fields of the
// activity and wires their handlers by reflection.
package net.tsz.afinal;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.tsz.afinal.annotation.view.ViewInject;

public abstract class FinalActivity extends Activity {

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		initInjectedView(this);
	}

	/**
	 * Fills every @ViewInject field of the activity's class and its superclasses below
	 * FinalActivity with activity.findViewById(id) and applies the other attributes. A field
	 * whose id is not in the content view is set to null. Handlers are public methods of the
	 * activity, looked up by name and parameter types.
	 */
	public static void initInjectedView(Activity activity) {
		for (Class<?> c = activity.getClass(); c != FinalActivity.class && c != Activity.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				ViewInject inject = field.getAnnotation(ViewInject.class);
				if (inject == null)
					continue;
				View view = activity.findViewById(inject.id());
				try {
					field.setAccessible(true);
					field.set(activity, view);
				} catch (Exception e) {
					throw new IllegalStateException("@ViewInject " + c.getSimpleName() + "." + field.getName()
							+ ": " + (view == null ? "null" : view.getClass().getName()), e);
				}
				if (view != null)
					apply(activity, view, inject);
			}
		}
	}

	private static void apply(final Activity activity, View view, ViewInject inject) {
		if (inject.visibility() != -1)
			view.setVisibility(inject.visibility());
		if (inject.textId() != 0)
			((TextView) view).setText(inject.textId());
		if (!inject.enabled())
			view.setEnabled(false);
		if (inject.rgb().length() > 0) {
			String[] rgb = inject.rgb().split(",");
			int color = Color.rgb(Integer.parseInt(rgb[0].trim()), Integer.parseInt(rgb[1].trim()), Integer.parseInt(rgb[2].trim()));
			if (view instanceof TextView)
				((TextView) view).setTextColor(color);
			else
				view.setBackgroundColor(color);
		}
		if (inject.tag() != -1)
			view.setTag(inject.tag());
		if (inject.click().length() > 0) {
			final Method m = handler(activity, inject.click(), View.class);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					invoke(m, activity, v);
				}
			});
		}
		if (inject.itemClick().length() > 0) {
			final Method m = handler(activity, inject.itemClick(), AdapterView.class, View.class, int.class, long.class);
			((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					invoke(m, activity, parent, v, position, id);
				}
			});
		}
		if (inject.itemLongClick().length() > 0) {
			final Method m = handler(activity, inject.itemLongClick(), AdapterView.class, View.class, int.class, long.class);
			((AdapterView<?>) view).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
					return Boolean.TRUE.equals(invoke(m, activity, parent, v, position, id));
				}
			});
		}
		if (inject.itemFocusClick().length() > 0) {
			final Method m = handler(activity, inject.itemFocusClick(), View.class, boolean.class);
			view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					invoke(m, activity, v, hasFocus);
				}
			});
		}
	}

	private static Method handler(Activity activity, String name, Class<?>... params) {
		try {
			return activity.getClass().getMethod(name, params);
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException("@ViewInject handler missing: public " + name + " in "
					+ activity.getClass().getName(), e);
		}
	}

	private static Object invoke(Method m, Object target, Object... args) {
		try {
			return m.invoke(target, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException)
				throw (RuntimeException) cause;
			if (cause instanceof Error)
				throw (Error) cause;
			throw new RuntimeException(cause);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
