/*
 * EditText that records every watcher passed to addTextChangedListener, so
 * clearTextChangedListeners can detach all of them without the caller keeping references.
 */
package com.rentenix.widget;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;

/**
 * EditText that remembers its text watchers so that all of them can be removed at once.
 */
public class PeditText extends EditText
{
	private ArrayList<TextWatcher> watchers;

	public PeditText(Context context)
	{
		super(context);
	}

	public PeditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public PeditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public void addTextChangedListener(TextWatcher watcher)
	{
		// Created on first add; until then, removal and clearing leave the list alone.
		if (watchers == null)
			watchers = new ArrayList<TextWatcher>();
		watchers.add(watcher);
		super.addTextChangedListener(watcher);
	}

	@Override
	public void removeTextChangedListener(TextWatcher watcher)
	{
		if (watchers != null)
			watchers.remove(watcher);
		super.removeTextChangedListener(watcher);
	}

	public void clearTextChangedListeners()
	{
		if (watchers == null)
			return;
		for (TextWatcher watcher : watchers)
		{
			// super is called instead of this class's override so the list isn't changed while it
			// is iterated, which would throw ConcurrentModificationException; it is emptied once
			// after the loop.
			super.removeTextChangedListener(watcher);
		}
		watchers.clear();
	}
}
