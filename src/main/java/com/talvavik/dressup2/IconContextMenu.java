/*
 * Shows a dialog of icon-and-title rows and turns a picked row into an action id for one listener.
 * addItem appends to three parallel lists, so index i of each describes the i-th row added.
 * createMenu builds an ArrayAdapter over the titles whose rows get the icon at the same index,
 * then an AlertDialog. That dialog maps the picked position through the action list. Add items and
 * set the listener before createMenu and before the user picks.
 */
package com.talvavik.dressup2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A dialog listing items with an icon and a title; picking one closes it and reports the item's
 * action id.
 */
@SuppressWarnings("deprecation")
public class IconContextMenu {

	public interface IconContextMenuOnClickListener {
		void onClick(int menuId);
	}

	/**
	 * Used as the context for both the adapter and the dialog builder.
	 */
	private final Activity parentActivity;
	/**
	 * Titles, icons and actions must stay the same length and in the same order; only addItem
	 * writes them, one entry each.
	 */
	private final ArrayList<String> titles = new ArrayList<String>();
	private final ArrayList<Drawable> icons = new ArrayList<Drawable>();
	private final ArrayList<Integer> actions = new ArrayList<Integer>();
	private IconContextMenuOnClickListener clickHandler;

	public IconContextMenu(Activity parent, int id) {
		parentActivity = parent;
	}

	public void addItem(Resources res, String title, int iconResource, int actionId) {
		titles.add(title);
		// The icon is resolved once, when the item is added, not each time a row is drawn.
		icons.add(res.getDrawable(iconResource));
		actions.add(actionId);
	}

	public void setOnClickListener(IconContextMenuOnClickListener listener) {
		clickHandler = listener;
	}

	public Dialog createMenu(String menuTitle) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(parentActivity,
				android.R.layout.select_dialog_item, android.R.id.text1, titles) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The base adapter has already written the title at this position into the row's
				// text1 TextView.
				TextView item = (TextView) super.getView(position, convertView, parent);
				item.setCompoundDrawablesWithIntrinsicBounds(icons.get(position), null, null, null);
				// The 10 dp gap between icon and title is converted to pixels; at density 2 it is
				// 20 px.
				item.setCompoundDrawablePadding((int) util.convertDpToPixel(10));
				return item;
			}
		};
		return new AlertDialog.Builder(parentActivity).setTitle(menuTitle)
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which is the row position, so the second row added reports the actionId
						// of the second addItem call.
						clickHandler.onClick(actions.get(which));
					}
				}).create();
	}
}
