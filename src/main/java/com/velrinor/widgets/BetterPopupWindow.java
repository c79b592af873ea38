package com.velrinor.widgets;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A popup window anchored to a view. Subclasses build their content in {@link #onCreate()}
 * and hand it to {@link #setContentView(View)}.
 */
public abstract class BetterPopupWindow {
	protected final View anchor;
	private final PopupWindow window;

	/**
	 * @param anchor The view the window belongs to
	 */
	public BetterPopupWindow(View anchor) {
		this(anchor, true);
	}

	/**
	 * @param anchor The view the window belongs to
	 * @param createNow Whether to call {@link #onCreate()} here; a subclass that needs its own
	 * fields set first passes false and calls it itself
	 */
	public BetterPopupWindow(View anchor, boolean createNow) {
		this.anchor = anchor;
		window = new PopupWindow(anchor.getContext());
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable, so the window takes key events and the back key dismisses it.
		window.setFocusable(true);
		window.setOutsideTouchable(true);
		// A background is set so touches outside can dismiss the window; the transparent colour
		// leaves the content's own look.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		if (createNow) {
			// This runs inside the base constructor, before the subclass's field initializers.
			// That is why such subclasses pass false.
			onCreate();
		}
	}

	/** Builds the window's content. */
	protected abstract void onCreate();

	public void setContentView(View root) {
		window.setContentView(root);
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		window.setOnDismissListener(listener);
	}

	/** Shows the window in the middle of the anchor's window. */
	public void show() {
		// The anchor only supplies the window token; the position is the centre of that window.
		window.showAtLocation(anchor, Gravity.CENTER, 0, 0);
	}

	public void dismiss() {
		window.dismiss();
	}
}
