package app.vpn;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Utility methods for Spinner items and selection.
 */
public class SpinnerUtils {
	/**
	 * Retrieve items of spinner. 
	 * @param spinner Spinner view to get items by.
	 * @return Returns items array or <tt>null</tt> if spinner has no adapter.
	 */
	public static String[] getItems(Spinner spinner) {
		@SuppressWarnings("unchecked")
		ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinner.getAdapter();
		
		if (adapter == null) {
			return null;
		}
		
		String[] items = new String[adapter.getCount()];
		for (int i=0; i<items.length; ++i) {
			items[i] = adapter.getItem(i);
		}
		
		return items;
	}
	
	public static String getItemAt(Spinner spinner, int pos) {
		@SuppressWarnings("unchecked")
		ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinner.getAdapter();
		if (adapter == null) {
			return null;
		}
		return adapter.getItem(pos);
	}
	
	/**
	 * Retrieve current selected text in spinner. 
	 * @param spinner Spinner view to get text by.
	 * @return String with selected text.
	 */
	public static String getSelectedText(Spinner spinner) {
		return (String) spinner.getSelectedItem();
	}
	
	/**
	 * Select particular item in spinner.
	 * @param spinner Spinner view to set selection to.
	 * @param text Text to select. Look at <tt>getSelectedText</tt>.
	 * If current selected text is not equal to <tt>text</tt> then iterate through every item in spinner and set it if matches.
	 * @see getSelectedText
	 */
	public static void selectItem(Spinner spinner, String text) {
		if (text == null) {
			return;
		}
		
		String selText = getSelectedText(spinner);
		boolean textEquals = (selText != null) && text.equals(selText);
		
		if (textEquals == false) {
			@SuppressWarnings("unchecked")
			ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinner.getAdapter();
			for (int i=0,cnt=adapter.getCount(); i<cnt; ++i) {
				if (text.equals(adapter.getItem(i))) {
					spinner.setSelection(i);
				}
			}
		}
	}
	
	/**
	 * Set items to spinner control, unless it already holds the same items.
	 * @param context Context for the new adapter.
	 * @param spinner Spinner view to set items to.
	 * @param items Items to set.
	 */
	public static void setItems(Context context, Spinner spinner, String[] items) {
		if (items == null) {
			return;
		}
		
		String[] curItems = getItems(spinner);
		
		if ((curItems == null) || (Arrays.equals(items, curItems) == false)) {
			// A list that can change, so that the adapter can be cleared when a new config is loaded.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, new ArrayList<String>(Arrays.asList(items)));
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
		}
	}
}
