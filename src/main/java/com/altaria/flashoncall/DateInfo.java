/*
 * Reads the current date and time as text or numbers, and turns clock times into minutes since
 * midnight so that time windows can be compared. Each getter formats the current moment with a new
 * pattern held in the shared formatter field. GetWeek maps today's date to 1 for Monday through 7
 * for Sunday.
 */
package com.altaria.flashoncall;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

//---取得時間、計算小時/分鐘總和---
public class DateInfo {
	Date curDateTime;
	SimpleDateFormat formatter;
	private int GetWeek(String time){
		int week=0;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Calendar c = Calendar.getInstance();
		try {
			c.setTime(format.parse(time));
		} catch (Exception e) {
			
		}
		// If parsing failed, the Calendar still holds the current moment, so today's weekday is
		// used.
		week=c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : 0;
		week=c.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY ? 1 : week;
		week=c.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY ? 2 : week;
		week=c.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY ? 3 : week;
		week=c.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY ? 4 : week;
		week=c.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY ? 5 : week;
		week=c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY ? 6 : week;
		return week;
	}
	public String GetDate(){
		formatter = new SimpleDateFormat("yyyy-MM-dd");
		curDateTime = new Date(System.currentTimeMillis());
		return formatter.format(curDateTime);
	}
	public int GetHour(){
		formatter = new SimpleDateFormat("HH");
		curDateTime = new Date(System.currentTimeMillis());
		return Integer.parseInt(formatter.format(curDateTime));
	}
	public int GetMin(){
		formatter = new SimpleDateFormat("mm");
		curDateTime = new Date(System.currentTimeMillis());
		return Integer.parseInt(formatter.format(curDateTime));
	}
	public String GetTime(){
		formatter = new SimpleDateFormat("HH:mm");
		curDateTime = new Date(System.currentTimeMillis());
		return formatter.format(curDateTime);
	}
	public int GetTotalMin(int Hour,int Min){
		return (Hour*60+Min);
	}
	/**
	 * Example: "08:30" gives 8*60+30 = 510. Text without a colon, or with non-numeric parts,
	 * returns 0.
	 */
	public int GetTotalMinFromString(String Time){
		int Total=0;
		String[] Times=Time.split(":");
		try{
			Total=Integer.parseInt(Times[0])*60+Integer.parseInt(Times[1]);
		}
		catch(Exception e){
		}
		return Total;
	}
	public int GetWeek(){
		return GetWeek(GetDate());
	}
	/**
	 * Both bounds are inclusive. If the start is after the end, the window wraps past midnight:
	 * with 1320 and 360 (22:00 to 06:00), 1400 and 100 pass but 720 fails. Equal bounds pass only
	 * that single minute.
	 */
	public boolean isBetween2Time(int Current,int STime,int ETime){
		boolean Pass=false;
		if(STime<ETime){
			if(Current>=STime && Current<=ETime)
				Pass=true;
		}
		else if(STime>ETime)
		{
			if(!(Current<STime && Current>ETime))
				Pass=true;
		}
		else if(STime==ETime)
		{
			if(STime==Current)
				Pass=true;
		}
		return Pass;
	}
}
