package pl.lorrilin.ewplus.utils;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {

	private static final DateUtil instance = new DateUtil();

	public static DateUtil getInstance() {
		return instance;
	}

	/**
	 * True when both dates fall on the same calendar day, whatever their times.
	 */
	public boolean sameDay(Date date1, Date date2) {
		Calendar calendar1 = Calendar.getInstance();
		calendar1.setTime(date1);
		Calendar calendar2 = Calendar.getInstance();
		calendar2.setTime(date2);
		return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
				&& calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
	}
}
