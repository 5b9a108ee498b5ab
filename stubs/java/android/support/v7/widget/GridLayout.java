// Stand-in for the support library's v7 GridLayout: the framework's android.widget.GridLayout under
// the name the app uses.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class GridLayout extends android.widget.GridLayout {

	public GridLayout(Context context) {
		super(context);
	}

	public GridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GridLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public static class LayoutParams extends android.widget.GridLayout.LayoutParams {
		public LayoutParams() {
			super();
		}
	}
}
