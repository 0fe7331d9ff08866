/*
 * Text field with a drop-down list shown in a PopupWindow. The window is placed below a separate
 * anchor view, not below the field itself.
 */
package com.talratix.ytjj.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

/**
 * 带下拉列表的输入框：列表显示在 anchor 下方
 */
public class AutoPopupEditText extends EditText {
	private PopupWindow popupWindow;
	private View anchor;

	public AutoPopupEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Must run before showDropDown or dismissDropDown, because both use the window built here. The
	 * width is in pixels, and the height follows the list's rows.
	 */
	public void initPopupWindow(int width, ListAdapter adapter, View anchor) {
		this.anchor = anchor;
		ListView listView = new ListView(getContext());
		listView.setAdapter(adapter);
		popupWindow = new PopupWindow(listView, width, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public void showDropDown() {
		popupWindow.showAsDropDown(anchor);
	}

	public void dismissDropDown() {
		popupWindow.dismiss();
	}
}
