package com.example.undo;

import android.widget.BaseAdapter;

import java.util.List;

/**
 * Stand-in for com.example.undo.ArrayAdapter (the list adapter of an "undo" list sample, not served
 * by any registry): a ListAdapter over a List, with getItem typed and remove(position).
 * Subclasses give the rows (getView) and their ids (getItemId).
 */
public abstract class ArrayAdapter<T> extends BaseAdapter {
	private final List<T> items;

	public ArrayAdapter(List<T> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	public void remove(int position) {
		items.remove(position);
		notifyDataSetChanged();
	}
}
