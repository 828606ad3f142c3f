package testsupport;

import android.view.View;
import android.view.ViewGroup;

/** Test helper: looks through a view tree. */
public final class Views {
	private Views() {
	}

	/** The first view of this type in the tree under view (view included), or null. */
	public static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
