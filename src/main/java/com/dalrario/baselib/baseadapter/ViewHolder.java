/*
 * Inflates a row layout once and stores itself as the row view's tag, so a recycled row leads back
 * to its holder. getView caches each looked-up child by ID, and the setters fill children through
 * it and return the holder for chaining.
 */
package com.dalrario.baselib.baseadapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Holds one inflated row and caches the views looked up in it.
 */
public class ViewHolder {
	private final SparseArray<View> mViews = new SparseArray<>();
	private final View mConvertView;

	private ViewHolder(Context context, ViewGroup parent, int layoutId) {
		mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		// get reads this tag back to find the holder of a recycled row.
		mConvertView.setTag(this);
	}

	public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
		if (convertView == null) {
			return new ViewHolder(context, parent, layoutId);
		}
		// A recycled row keeps its holder, so layoutId and parent are not used on this path, and
		// the row keeps the layout it was first inflated with.
		return (ViewHolder) convertView.getTag();
	}

	public View getConvertView() {
		return mConvertView;
	}

	/**
	 * The cast is not checked here, so asking for the wrong view type fails with a
	 * ClassCastException at the caller's assignment.
	 */
	@SuppressWarnings("unchecked")
	public <T extends View> T getView(int viewId) {
		View view = mViews.get(viewId);
		if (view == null) {
			view = mConvertView.findViewById(viewId);
			// Later calls with the same ID skip the search of the view tree.
			mViews.put(viewId, view);
		}
		return (T) view;
	}

	public ViewHolder setText(int viewId, String text) {
		TextView view = getView(viewId);
		view.setText(text);
		return this;
	}

	public ViewHolder setImageResource(int viewId, int drawableId) {
		ImageView view = getView(viewId);
		view.setImageResource(drawableId);
		return this;
	}

	/** Shows the image file at filePath; a missing file leaves the view empty. */
	public ViewHolder setImageBitmap(int viewId, String filePath) {
		ImageView view = getView(viewId);
		view.setImageBitmap(BitmapFactory.decodeFile(filePath));
		return this;
	}

	/**
	 * visibility takes View.VISIBLE, View.INVISIBLE or View.GONE.
	 */
	public ViewHolder setVisible(int viewId, int visibility) {
		getView(viewId).setVisibility(visibility);
		return this;
	}

	public ViewHolder setProgress(int viewId, int progress) {
		ProgressBar view = getView(viewId);
		view.setProgress(progress);
		return this;
	}
}
