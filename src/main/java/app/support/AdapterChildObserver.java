/*
 * Mirrors an adapter's items as direct children of a plain ViewGroup. The constructor registers
 * with the adapter, and each data change rebuilds every child from getView. Clicks on those
 * children are mapped back to their index and passed to an item click listener.
 */
package app.support;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Adapter;
import android.widget.AdapterView;

public class AdapterChildObserver extends DataSetObserver implements View.OnClickListener
{
	private final Adapter adapter;

	private final ViewGroup container;

	private AdapterView.OnItemClickListener itemClickListener;

	public AdapterChildObserver(ViewGroup container, Adapter adapter) {
		this.adapter = adapter;
		this.container = container;
		adapter.registerDataSetObserver(this);
	}

	/**
	 * Replaces only the child at position with a freshly built view. The index must already exist
	 * in container, and the passed container and adapter are used instead of the fields.
	 */
	public void refreshItem(int position, ViewGroup container, Adapter adapter) {
		container.removeViewAt(position);
		View v = adapter.getView(position, null, container);
		v.setOnClickListener(this);
		container.addView(v, position);
	}

	@Override
	public void onChanged() {
		container.removeAllViews();
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			View v = adapter.getView(i, null, container);
			v.setOnClickListener(this);
			container.addView(v);
		}
	}

	@Override
	public void onClick(View v) {
		if (itemClickListener == null) return;
		ViewParent parent = v.getParent();
		if (parent != null && parent instanceof ViewGroup) {
			ViewGroup vgParent = (ViewGroup)parent;
			int childCount = vgParent.getChildCount();
			for (int i = 0; i < childCount; i++) {
				if (vgParent.getChildAt(i) == v) {
					// The position is the child's index in its parent, the AdapterView argument is
					// null, and the id is -1.
					itemClickListener.onItemClick(null, v, i, -1);
					return;
				}
			}
		}
	}

	public void setItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	@Override
	public void onInvalidated() {
		container.removeAllViews();
	}
}
