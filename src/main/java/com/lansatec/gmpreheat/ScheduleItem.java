/*
 * Plain holder for one schedule entry that ScheduleAdapter reads to draw a row. time is an HHmmss
 * integer, date a yyyyMMdd integer, days a seven-character weekday mask, and type chooses
 * every-day, weekday or one-off display.
 */
package com.lansatec.gmpreheat;

public class ScheduleItem
{
    private int id;
    private boolean enabled;
    private int time;
    private String days;
    private int date;
    private int type;
    
	public int getDate()
	{
		return date;
	}
	public String getDays() {
		return days;
	}
	public int getId() {
		return id;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public int getType()
	{
		return type;
	}
	public int getTime() {
		return time;
	}
	public void setDate(int date)
	{
		this.date = date;
	}
	public void setDays(String days) {
		this.days = days;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public void setTime(int time) {
		this.time = time;
	}
	public void setType(int type)
	{
		this.type = type;
	}
}
