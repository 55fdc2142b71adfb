/*
 * A list row that is also its own data: the inherited Json fields hold the row's values, layout
 * picks what to inflate, and row holds the view that BaseListAdapter inflates and caches in
 * getView. Each view helper looks for a child inside row and does nothing when row or the child is
 * missing, so the helpers take effect only once the row has been shown.
 */
package com.rentenix;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One list row: its data (this Json), its layout id and, once shown, its view.
 */
public class BaseViewHolder extends Json
{
	public int layout;
	/**
	 * Package-private so the adapter can set and reset it; it is null until the row is first
	 * shown.
	 */
	View row;

	public BaseViewHolder()
	{
	}

	public BaseViewHolder(int layout)
	{
		this.layout = layout;
	}

	public BaseViewHolder(int layout, Json data)
	{
		this.layout = layout;
		// Adds the keys of data to this holder; null data leaves it empty.
		copy(data);
	}

	public View view()
	{
		return row;
	}

	public View find(int id)
	{
		return row == null ? null : row.findViewById(id);
	}

	public View getView(int id)
	{
		return find(id);
	}

	public TextView text_view(int id)
	{
		return (TextView) find(id);
	}

	public ImageView image_view(int id)
	{
		return (ImageView) find(id);
	}

	public void set_text(int id, String text)
	{
		TextView v = text_view(id);
		if (v != null)
			v.setText(text);
	}

	private void visibility(int id, int visibility)
	{
		View v = find(id);
		if (v != null)
			v.setVisibility(visibility);
	}

	public void show(int id)
	{
		visibility(id, View.VISIBLE);
	}

	public void hide(int id)
	{
		visibility(id, View.GONE);
	}

	public void invisible(int id)
	{
		visibility(id, View.INVISIBLE);
	}

	public void onclick(int id, View.OnClickListener listener)
	{
		View v = find(id);
		if (v != null)
			v.setOnClickListener(listener);
	}

	public void set_image(int id, int res_id)
	{
		ImageView v = image_view(id);
		if (v != null)
			v.setImageResource(res_id);
	}

	public void set_image(int id, Bitmap bitmap)
	{
		ImageView v = image_view(id);
		// A null bitmap leaves the current image in place.
		if (v != null && bitmap != null)
			v.setImageBitmap(bitmap);
	}

	public void set_background(int id, int res_id)
	{
		View v = find(id);
		if (v != null)
			v.setBackgroundResource(res_id);
	}
}
