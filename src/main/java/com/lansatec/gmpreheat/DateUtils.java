/*
 * Converts between dates packed as yyyyMMdd integers, times packed as HHmmss integers, and display
 * strings. Nothing throws: parse errors give 0, invalid dates give a fixed fallback date value,
 * and unusable times give zeros.
 */
package com.lansatec.gmpreheat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils{
	
	/**
	 * Returns 0 for null, empty or non-numeric text, since Integer.parseInt throws
	 * NumberFormatException for all of them.
	 */
	public static int parseIntOrZero(String str){
		int ret=0;
		try
		{
			ret=Integer.parseInt(str);
		}
		catch (NumberFormatException nfe)
		{}
		return ret;
	}
	/**
	 * Calendar carries overflow across months and years, so adding 1 to a month's last day gives
	 * the next month's first day. A zero offset returns date unchanged without checking it, and
	 * any value that is not eight digits returns the fallback.
	 */
	public static int addDays(int date,int days)
	{
		if ( days==0)
			return date;
		String sdate = Integer.toString(date);
		if (sdate.length()!=8){
			return 19690101;
		}
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		try
		{
			Date d=df.parse(sdate);
			Calendar gc = Calendar.getInstance();
			gc.setTime(d);
			gc.add(Calendar.DAY_OF_MONTH,days);
			return toDateInt(gc.getTime());
		}
		catch (Exception e)
		{
		}
		return 19690101;
	}
	public static int getTodayDate()
	{
		SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd");
	    String currentDateandTime = sdf.format(new Date());
	    return DateUtils.parseIntOrZero(currentDateandTime);
	}
	public static int getCurrentTimeInt()
	{
		Calendar now = Calendar.getInstance();
		// HOUR_OF_DAY runs from 0 to 23, and seconds are always stored as 00, so 14:07 becomes
		// 140700.
		int hours = now.get(Calendar.HOUR_OF_DAY);
	    int minutes = now.get(Calendar.MINUTE);
	    return DateUtils.toTimeInt(hours,minutes);
	}
	public static String formatDateTime(int date,int time)
	{
		String dateText = "";
		try
		{
			dateText=Integer.toString(date);
		}
		catch (Exception e)
		{
		}
		if (dateText.length()!=8)
			dateText="19690101";
		String y=dateText.substring(0,4);
		String m=dateText.substring(4,6);
		String d=dateText.substring(6);
		String dt=y+m+d;
		String timeText="000000";
		try
		{
			timeText = Integer.toString(time);
		}
		catch (Exception e)
		{}
		// Left-pads the time to six digits, so 93000 becomes 093000; longer values are appended
		// unchanged.
		if (timeText.length()<6){
			do
			{
				timeText="0"+timeText;
			}
			while (timeText.length()<6);
		}
		return dt+timeText;
	}
	public static int toDateInt (Date date)
	{
		SimpleDateFormat df=new SimpleDateFormat("yyyyMMdd");
		int dateInt = 19690101;
		try
		{
			dateInt=Integer.parseInt(df.format(date));
		}
		catch (Exception e){}
		return dateInt;
	}
	public static String formatDate(int date)
	{
		String dateText = "";
		try
		{
			dateText=Integer.toString(date);
		}
		catch (Exception e)
		{
		}
		if (dateText.length()!=8)
			return "01/01/1969";
		// The result is ordered day/month/year.
		return dateText.substring(6)+"/"+dateText.substring(4, 6)+"/"+dateText.substring(0,4);
	}
	public static int toTimeInt(int hour,int min)
	{
		int timeInt=0;
		try
		{
			String time = "";
			String hs=Integer.toString(hour);
			// Only one-digit values are padded, so toTimeInt(7, 5) gives 70500. No range check is
			// made on hour or min.
			if (hs.length()==1)
				hs="0"+hs;
			time=hs;
			hs=Integer.toString(min);
			if (hs.length()==1)
				hs="0"+hs;
			time+=hs;
			time+="00";
			timeInt = Integer.parseInt(time);
		}
		catch (Exception e){}
		return timeInt;
	}
	public static String formatTime(int time)
	{
		String str = "";
		int len=0;
		try
		{
			str=Integer.toString(time);
		}
		catch (Exception e)
		{
			return "00:00:00";
		}
		len=str.length();
		// Seven or more digits cannot be an HHmmss value and give zeros. Shorter values are
		// zero-padded, so 70500 formats as 07:05:00.
		if (len>6 )
			return "00:00:00";
		if (len<6){
			do
			{
				str="0"+str;
			}
			while (str.length()<6);
		}
		String strh=str.substring(0, 2);
		String strm=str.substring(2, 4);
		String strs=str.substring(4);
		return strh+":"+strm+":"+strs;
	}
}
