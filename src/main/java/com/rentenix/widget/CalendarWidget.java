/*
 * Draws a 7-column grid whose first row holds short weekday names and whose next six rows hold 42
 * consecutive days, starting on the Sunday on or before the 1st of year/month. refresh rebuilds
 * the cell list, month_prev and month_next step the month and notify onstatus, and a tap maps to a
 * cell and calls onclick. Selection is a separate list of dates matched by value while drawing, so
 * it survives month changes.
 */
package com.rentenix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Month grid (weekday header and six weeks from Sunday) with selectable days; month is 0-based.
 */
public class CalendarWidget extends View
{
	public interface EventListener
	{
		void onstatus(CalendarWidget calendar);

		void onclick(CalendarWidget calendar, CalendarCell cell);
	}

	public static class Date
	{
		public int year, month, day;

		public Date(int year, int month, int day)
		{
			this.year = year;
			this.month = month;
			this.day = day;
		}
	}

	public static class CalendarCell extends Date
	{
		/**
		 * False for leading and trailing days from the neighbouring months, which are drawn
		 * lighter.
		 */
		public final boolean in_month;

		CalendarCell(int year, int month, int day, boolean in_month)
		{
			super(year, month, day);
			this.in_month = in_month;
		}
	}

	public int year, month;
	public EventListener event_listener = null;
	private final List<CalendarCell> cells = new ArrayList<CalendarCell>();
	private final List<Date> selected = new ArrayList<Date>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final String[] weekdays = new DateFormatSymbols().getShortWeekdays();

	public CalendarWidget(Context context)
	{
		this(context, null);
	}

	public CalendarWidget(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		Calendar today = Calendar.getInstance();
		year = today.get(Calendar.YEAR);
		month = today.get(Calendar.MONTH);
		paint.setTextAlign(Paint.Align.CENTER);
		refresh();
	}

	/** Rebuilds the grid for year/month (normalising an out-of-range month) and redraws. */
	public void refresh()
	{
		Calendar c = Calendar.getInstance();
		c.clear();
		// Calendar normalises the fields: month 12 of 2023 becomes January 2024 and month -1
		// becomes December of the year before; reading them back stores the normalised pair.
		c.set(year, month, 1);
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		// Steps back to that week's Sunday: if the 1st is a Wednesday (4), it moves back 3 days.
		c.add(Calendar.DATE, Calendar.SUNDAY - c.get(Calendar.DAY_OF_WEEK));
		cells.clear();
		// 42 cells are six full weeks, enough for any month however it falls.
		for (int i = 0; i < 42; i++)
		{
			cells.add(new CalendarCell(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), c.get(Calendar.MONTH) == month));
			c.add(Calendar.DATE, 1);
		}
		invalidate();
	}

	public void month_prev()
	{
		month--;
		changed();
	}

	public void month_next()
	{
		month++;
		changed();
	}

	private void changed()
	{
		refresh();
		if (event_listener != null)
			event_listener.onstatus(this);
	}

	public void select_none()
	{
		selected.clear();
	}

	public void select_cell(CalendarCell cell)
	{
		select(cell.year, cell.month, cell.day);
	}

	/** Selects a day; month is 0-based and may overflow into the next year. */
	public void select(int y, int m, int d)
	{
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(y, m, d);
		selected.add(new Date(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE)));
	}

	public Date[] get_selected_dates()
	{
		return selected.toArray(new Date[selected.size()]);
	}

	private boolean is_selected(Date cell)
	{
		for (Date d : selected)
		{
			if (d.year == cell.year && d.month == cell.month && d.day == cell.day)
				return true;
		}
		return false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int w = MeasureSpec.getSize(widthMeasureSpec);
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
			w = (int) (300 * getResources().getDisplayMetrics().density);
		// Height is four fifths of the width unless the parent's height spec limits it; 300dp is
		// used when the width is unconstrained.
		setMeasuredDimension(w, resolveSize(w * 4 / 5, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		float cw = getWidth() / 7f, ch = getHeight() / 7f;
		paint.setTextSize(ch * 0.4f);
		// drawText takes a baseline, so this offset centres the text vertically on y.
		float dy = -(paint.ascent() + paint.descent()) / 2;
		paint.setColor(0xff888888);
		for (int i = 0; i < 7; i++)
		{
			// getShortWeekdays is indexed from SUNDAY (1), so SUNDAY + i gives Sunday through
			// Saturday.
			canvas.drawText(weekdays[Calendar.SUNDAY + i], cw * (i + 0.5f), ch / 2 + dy, paint);
		}
		for (int i = 0; i < cells.size(); i++)
		{
			CalendarCell cell = cells.get(i);
			// Rows are shifted down one for the header: cell 9 is in column 2 with its centre at
			// 2.5 cell heights.
			float x = cw * (i % 7 + 0.5f), y = ch * (i / 7 + 1.5f);
			boolean sel = is_selected(cell);
			if (sel)
			{
				paint.setColor(0xffe53935);
				canvas.drawCircle(x, y, Math.min(cw, ch) * 0.45f, paint);
			}
			paint.setColor(sel ? 0xffffffff : (cell.in_month ? 0xff333333 : 0xffbbbbbb));
			canvas.drawText("" + cell.day, x, y + dy, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			int col = (int) (event.getX() * 7 / getWidth());
			// Subtracting 1 skips the header row, so a tap there gives row -1 and is ignored; with
			// width 700, x 250 gives column 2.
			int row = (int) (event.getY() * 7 / getHeight()) - 1;
			if (row >= 0 && row < 6 && col >= 0 && col < 7)
			{
				performClick();
				if (event_listener != null)
					event_listener.onclick(this, cells.get(row * 7 + col));
			}
		}
		// True for every event so this view keeps receiving the gesture up to ACTION_UP.
		return true;
	}
}
