/*
 * Contract between a wheel and its data: item count, a view per index (reusing convertView), an
 * empty-item view, and data-set observer registration.
 */
package eu.quatavan.widget.wheel.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wheel adapter interface
 */
public interface WheelViewAdapter {
	void registerDataSetObserver(DataSetObserver observer);
	void unregisterDataSetObserver(DataSetObserver observer);
	
	View getEmptyItem(View convertView, ViewGroup parent);
	View getItem(int index, View convertView, ViewGroup parent);
	int getItemsCount();
}
