/*
 * SWT DateTime that converts to and from java.util.Date and formats its value as year-month-day.
 */
package pl.lorrilin.ewplus.widgets;

import java.util.Calendar;
import java.util.Date;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;

public class DateTimeExt extends DateTime {

	public DateTimeExt(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected void checkSubclass() {
	}
	
	public Date getDate() {
		// The Calendar starts at the current moment, so the Date carries the current time of day.
		Calendar instance = Calendar.getInstance();
		instance.set(Calendar.DATE, getDay());
		instance.set(Calendar.MONTH, getMonth());
		instance.set(Calendar.YEAR, getYear());
		return instance.getTime();
	}
	
	public void setDate(Date date) {
		Calendar instance = Calendar.getInstance();
		instance.setTime(date);
		setDate(instance.get(Calendar.YEAR), instance.get(Calendar.MONTH), instance.get(Calendar.DATE));
	}
	
	public String getText() {
		// The widget's month is zero-based, so month index 0 prints as 01.
		return String.format("%04d-%02d-%02d", getYear(), (getMonth()+1), getDay());
	}
	
}
