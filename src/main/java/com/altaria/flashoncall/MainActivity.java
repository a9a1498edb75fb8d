/*
 * Backs a settings screen for LED flash alerts: each option is read from the shared preferences in
 * RingSettings.settings, shown in check boxes, text views and seek bars, and written back with
 * commit() on every change. onCreate binds views, restarts FlashOnCallService, builds the dialogs
 * that hold the code-built seek bars and time picker, creates the handler, loads stored values,
 * and only then attaches listeners. A test thread shares isrun, Times and thread with the UI
 * thread and posts messages to a main-thread handler that drives the camera LED through
 * FlashRingCamera in mode 4. onResume starts the test; onPause stops it and frees the camera.
 */
package com.altaria.flashoncall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

/**
 * All widget, dialog and test-thread state lives in instance fields; views are looked up once in
 * initial() and reused by every listener.
 */
public class MainActivity extends Activity {
	
	private Context context;
	private Intent intent;
	/**
	 * Each check box mirrors one boolean preference, which defaults to true except for shake,
	 * which defaults to false.
	 */
	private CheckBox CheckBox_normal,CheckBox_vibrate,CheckBox_Silent,CheckBox_SMS,CheckBox_Shake;
	private TextView Text_Speed,Text_flashSMSTimes,Text_flashCallTimes,Text_Battery;
	private TextView Text_TimeSetStart,Text_TimeSetEnd;
	private TextView Text_Sun,Text_Mon,Text_Tue,Text_Wed,Text_Thu,Text_Fri,Text_Sat;
	private LinearLayout Layout_FlashOnNotification;
	/**
	 * The seek bars are built in code rather than found in the layout, and each one is the content
	 * of one dialog; progress is an offset of the stored value, e.g. speed = (progress+1)*100 ms,
	 * battery = progress+2 percent.
	 */
	private SeekBar SeekBar_Speed,SeekBar_SMSTimes,SeekBar_CallTimes,SeekBar_Battery;
	private Handler handler;
	private Thread thread;
	private LinearLayout layout_Speed,layout_flashSMSTimes,layout_flashCallTimes,layout_battery;
	/**
	 * Each builder makes its matching AlertDialog once in initialAlertDialog(); listeners later
	 * retitle the created dialog, not the builder.
	 */
	private AlertDialog.Builder Bulder_Speed,Bulder_SMS,Bulder_Incoming,Bulder_TimeDialog,Bulder_Battery;
	private AlertDialog Alert_Speed,Alert_SMS,Alert_Incoming,Alert_TimeDialog,Alert_Battery;
	/**
	 * A single TimePicker is shared by the start and end time dialogs; SetTimeMode decides which
	 * preference its changes go to.
	 */
	private TimePicker TimeSet;
	/**
	 * 0 routes time-picker changes to the start time and 1 to the end time; any other value drops
	 * them.
	 */
	private int SetTimeMode=0;
	/**
	 * This is the number of on/off steps in one test run: steps 0..7 alternate on and off, giving
	 * four flashes.
	 */
	private int FlashTimes=8;
	/**
	 * This is the test loop's condition and also the gate for turning the LED on, so on-messages
	 * already queued are ignored once it is cleared.
	 */
	private boolean isrun=true;
	/**
	 * This step counter is shared with the test thread. At or above FlashTimes the loop only sends
	 * release messages; StarFlashTEST parks it at 100, so a new thread stays idle until a speed
	 * change resets it to 0.
	 */
	private int Times=0;
	
    //AdView
    LinearLayout adLayout;
	/**
	 * The banner is created and loaded in initial() and destroyed in onDestroy().
	 */
	AdView adView;
	
    /**
     * A Handler built without a Looper binds to the calling thread, here the UI thread from
     * onCreate, so the LED calls in handleMessage run on the main thread. It must exist before the
     * test thread sends messages, which holds because onResume follows onCreate.
     */
    private void InitialHandler() {
    	if (handler==null) {
    		handler = new Handler() {
    			@Override
				public void handleMessage(Message msg) {
    				// Message codes from the test thread: 0 turns the LED on, 1 turns it off, and
    				// 2 releases the camera; all of them pass mode 4, the value StarFlashTEST puts
    				// in RingMode.
    				switch (msg.what) {
					case 2:
						FlashRingCamera.ReleaseCamera(4);
						break;
					case 0:
						// A message sent just before the loop stopped can still arrive; checking
						// isrun keeps it from relighting the LED after a stop.
						if (isrun) {
	    					FlashRingCamera.turnLEDOn(4);
						}
						break;
					case 1:
						FlashRingCamera.turnLEDOff(4);
						break;
					default:
						break;
					}
    				super.handleMessage(msg);
				}
    		};
    	}
	}
    
    /**
     * Returns false instead of throwing when no installed app can handle the intent, which lets
     * the caller try a fallback.
     */
    private boolean MyStartActivity(Intent aIntent) {
    	boolean Started = false;
    	try {
    		startActivity(aIntent);
    		Started=true;
    		} 
    	catch (ActivityNotFoundException e) {}
    	return Started;
    }

	/**
	 * The interrupt makes the loop's sleep throw, and its catch breaks out; isrun=false also ends
	 * the loop at its next check if the interrupt lands outside the sleep.
	 */
	private void ReleaseThread() {
		if (thread!=null) {
			thread.interrupt();
			isrun=false;
			Times=0;
		}
	}
    
    /**
     * Stored values are copied into the widgets before SetAction attaches listeners, so these
     * setChecked and setProgress calls neither write back nor start the flash test. Defaults match
     * those used in the listeners and dialogs.
     */
    private void ResumeSetting() {
    	//RingNotification
    	CheckBox_normal.setChecked(RingSettings.settings.getBoolean(RingSettings.Setting_Normal, true));
    	CheckBox_vibrate.setChecked(RingSettings.settings.getBoolean(RingSettings.Setting_Vibrate, true));
    	CheckBox_Silent.setChecked(RingSettings.settings.getBoolean(RingSettings.Setting_Silent, true));
    	//SMS
    	CheckBox_SMS.setChecked(RingSettings.settings.getBoolean(RingSettings.Setting_SMS, true));
    	//Shake
    	CheckBox_Shake.setChecked(RingSettings.settings.getBoolean(RingSettings.Setting_Shake, false));
    	//Time Set
    	Text_TimeSetStart.setText(RingSettings.settings.getString(RingSettings.Setting_STime, "00:00"));
    	Text_TimeSetEnd.setText(RingSettings.settings.getString(RingSettings.Setting_ETime, "23:59"));
    	//WeekSet
    	if (RingSettings.settings.getBoolean(RingSettings.Setting_SUN, true)) 	Text_Sun.setBackgroundColor(0x44FFFFFF);
    	else																	Text_Sun.setBackgroundColor(0x11FFFFFF);
    	if (RingSettings.settings.getBoolean(RingSettings.Setting_MON, true)) 	Text_Mon.setBackgroundColor(0x44FFFFFF);
    	else																	Text_Mon.setBackgroundColor(0x11FFFFFF);
    	if (RingSettings.settings.getBoolean(RingSettings.Setting_TUE, true)) 	Text_Tue.setBackgroundColor(0x44FFFFFF);
    	else																	Text_Tue.setBackgroundColor(0x11FFFFFF);
    	if (RingSettings.settings.getBoolean(RingSettings.Setting_WED, true)) 	Text_Wed.setBackgroundColor(0x44FFFFFF);
    	else																	Text_Wed.setBackgroundColor(0x11FFFFFF);
    	if (RingSettings.settings.getBoolean(RingSettings.Setting_THU, true)) 	Text_Thu.setBackgroundColor(0x44FFFFFF);
    	else																	Text_Thu.setBackgroundColor(0x11FFFFFF);
    	if (RingSettings.settings.getBoolean(RingSettings.Setting_FRI, true)) 	Text_Fri.setBackgroundColor(0x44FFFFFF);
    	else																	Text_Fri.setBackgroundColor(0x11FFFFFF);
    	if (RingSettings.settings.getBoolean(RingSettings.Setting_SAT, true)) 	Text_Sat.setBackgroundColor(0x44FFFFFF);
    	else																	Text_Sat.setBackgroundColor(0x11FFFFFF);
    	//Speed
    	Text_Speed.setText(""+RingSettings.settings.getInt(RingSettings.Setting_Speed, 700)+" ms");
    	// This is the inverse of the speed listener's mapping: the default 700 ms gives 700/100-1
    	// = 6.
    	SeekBar_Speed.setProgress(RingSettings.settings.getInt(RingSettings.Setting_Speed, 700)/100-1);
    	//SMSTimes
    	Text_flashSMSTimes.setText(""+RingSettings.settings.getInt(RingSettings.Setting_SMSTimes, 3)+" "+getResources().getString(R.string.Times));
    	// SMS counts 1..20 map to progress 0..19, so the default 3 gives 2.
    	SeekBar_SMSTimes.setProgress(RingSettings.settings.getInt(RingSettings.Setting_SMSTimes, 3)-1);
    	//BatteryLife
    	Text_Battery.setText(""+RingSettings.settings.getInt(RingSettings.Setting_BatteryLife, 15)+"%");
    	// Battery percentages 2..100 map to progress 0..98, so the default 15 gives 13.
    	SeekBar_Battery.setProgress(RingSettings.settings.getInt(RingSettings.Setting_BatteryLife,15)-2);
    	//CallTimes
    	int CallTimes = RingSettings.settings.getInt(RingSettings.Setting_CallTimes, 20);
    	if (CallTimes<20) {
    		Text_flashCallTimes.setText(""+CallTimes+" "+getResources().getString(R.string.Times));
		}
    	else {
    		Text_flashCallTimes.setText(getResources().getString(R.string.Always));
		}
    	// Counts 1..20 map to progress 0..19, so the default 20 puts the bar at its end, 19.
    	SeekBar_CallTimes.setProgress(CallTimes-1);
    }
    
	/**
	 * Attaches every listener, and is called last in onCreate so that loading values in
	 * ResumeSetting fires none of them. Each change is committed at once rather than on dialog
	 * close.
	 */
	private void SetAction() {
		TimeSet.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				// Both fields are zero-padded, so hour 6 and minute 5 are stored as "06:05".
				String hour,min;
				if(hourOfDay<10)	{hour = "0"+hourOfDay;}
				else 				{hour = ""+hourOfDay;}
				if(minute<10)		{min = "0"+minute;}
				else				{min = ""+minute;}
				// The time is saved as soon as the picker moves; the dialog's OK button only
				// dismisses it.
				switch (SetTimeMode) {
				case 0:
					Text_TimeSetStart.setText(hour+":"+min);
					RingSettings.settings.edit().putString(RingSettings.Setting_STime, hour+":"+min).commit();
					break;
				case 1:
					Text_TimeSetEnd.setText(hour+":"+min);
					RingSettings.settings.edit().putString(RingSettings.Setting_ETime, hour+":"+min).commit();
					break;
				default:
					break;
				}
				
			}
		});
    	// Each row opens its dialog, and all the dialogs already exist because initialAlertDialog
    	// runs before this.
    	layout_Speed.setOnClickListener(new View.OnClickListener() 			{				
			@Override
			public void onClick(View v) {Alert_Speed.show();}
		});
    	layout_flashSMSTimes.setOnClickListener(new View.OnClickListener()	{
    		@Override
			public void onClick(View v) {Alert_SMS.show();}
		});
    	layout_flashCallTimes.setOnClickListener(new View.OnClickListener() 	{
			@Override
			public void onClick(View v) {Alert_Incoming.show();}
		});
    	layout_battery.setOnClickListener(new View.OnClickListener()			{
			@Override
			public void onClick(View v) {Alert_Battery.show();}
		});
        // Each check box writes straight through to its own boolean key.
        CheckBox_normal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				RingSettings.settings.edit().putBoolean(RingSettings.Setting_Normal, isChecked).commit();
			}
		});
        CheckBox_vibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				RingSettings.settings.edit().putBoolean(RingSettings.Setting_Vibrate, isChecked).commit();
			}
		});
        CheckBox_Silent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				RingSettings.settings.edit().putBoolean(RingSettings.Setting_Silent, isChecked).commit();
			}
		});
        CheckBox_SMS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				RingSettings.settings.edit().putBoolean(RingSettings.Setting_SMS, isChecked).commit();
			}
		});
        CheckBox_Shake.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				RingSettings.settings.edit().putBoolean(RingSettings.Setting_Shake, isChecked).commit();
			}
        });
        
        // Both time labels open the same dialog; the mode is set first so the shared picker
        // updates the right key.
        Text_TimeSetStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SetTimeMode=0;
				Alert_TimeDialog.show();
			}
		});
        Text_TimeSetEnd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SetTimeMode=1;
				Alert_TimeDialog.show();
			}
		});
        
        // Flips the stored day flag by writing its negation and then reads it back to pick the
        // tint; with no key stored, the default true is read, false is written, and the label gets
        // 0x11FFFFFF.
        Text_Sun.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RingSettings.settings.edit().putBoolean(RingSettings.Setting_SUN, !RingSettings.settings.getBoolean(RingSettings.Setting_SUN, true)).commit();
				if (RingSettings.settings.getBoolean(RingSettings.Setting_SUN, true)) {Text_Sun.setBackgroundColor(0x44FFFFFF);}
				else																{Text_Sun.setBackgroundColor(0x11FFFFFF);}
			}
		});
        Text_Mon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RingSettings.settings.edit().putBoolean(RingSettings.Setting_MON, !RingSettings.settings.getBoolean(RingSettings.Setting_MON, true)).commit();
				if (RingSettings.settings.getBoolean(RingSettings.Setting_MON, true)) {Text_Mon.setBackgroundColor(0x44FFFFFF);}
				else																{Text_Mon.setBackgroundColor(0x11FFFFFF);}
			}
		});
        Text_Mon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RingSettings.settings.edit().putBoolean(RingSettings.Setting_MON, !RingSettings.settings.getBoolean(RingSettings.Setting_MON, true)).commit();
				if (RingSettings.settings.getBoolean(RingSettings.Setting_MON, true)) {Text_Mon.setBackgroundColor(0x44FFFFFF);}
				else																{Text_Mon.setBackgroundColor(0x11FFFFFF);}
			}
		});
        Text_Tue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RingSettings.settings.edit().putBoolean(RingSettings.Setting_TUE, !RingSettings.settings.getBoolean(RingSettings.Setting_TUE, true)).commit();
				if (RingSettings.settings.getBoolean(RingSettings.Setting_TUE, true)) {Text_Tue.setBackgroundColor(0x44FFFFFF);}
				else																	 {Text_Tue.setBackgroundColor(0x11FFFFFF);}
			}
		});
        Text_Wed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RingSettings.settings.edit().putBoolean(RingSettings.Setting_WED, !RingSettings.settings.getBoolean(RingSettings.Setting_WED, true)).commit();
				if (RingSettings.settings.getBoolean(RingSettings.Setting_WED, true)) {Text_Wed.setBackgroundColor(0x44FFFFFF);}
				else                                                                  {Text_Wed.setBackgroundColor(0x11FFFFFF);}
			}
		});
        Text_Thu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RingSettings.settings.edit().putBoolean(RingSettings.Setting_THU, !RingSettings.settings.getBoolean(RingSettings.Setting_THU, true)).commit();
				if (RingSettings.settings.getBoolean(RingSettings.Setting_THU, true)) {Text_Thu.setBackgroundColor(0x44FFFFFF);}
				else                                                                  {Text_Thu.setBackgroundColor(0x11FFFFFF);}
				
			}
		});
        Text_Fri.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RingSettings.settings.edit().putBoolean(RingSettings.Setting_FRI, !RingSettings.settings.getBoolean(RingSettings.Setting_FRI, true)).commit();
				if (RingSettings.settings.getBoolean(RingSettings.Setting_FRI, true)) {Text_Fri.setBackgroundColor(0x44FFFFFF);}
				else                                                                  {Text_Fri.setBackgroundColor(0x11FFFFFF);}
				
			}
		});
        Text_Sat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RingSettings.settings.edit().putBoolean(RingSettings.Setting_SAT, !RingSettings.settings.getBoolean(RingSettings.Setting_SAT, true)).commit();
				if (RingSettings.settings.getBoolean(RingSettings.Setting_SAT, true)) {Text_Sat.setBackgroundColor(0x44FFFFFF);}
				else                                                                  {Text_Sat.setBackgroundColor(0x11FFFFFF);}
			}
		});
        
        
        // Opens the SelectNotification activity; no result is read back here.
        Layout_FlashOnNotification.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, SelectNotification.class);
				startActivity(intent);
			}
		});
        SeekBar_Speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress 0..15 gives 100..1600 ms; for example, progress 6 gives 700. The loop
				// reads this preference before each sleep, so a running test takes on the new
				// speed at its next step.
				int Speed = (progress+1)*100;
				RingSettings.settings.edit().putInt(RingSettings.Setting_Speed, Speed).commit();
				Text_Speed.setText(""+Speed+" ms");
				Alert_Speed.setTitle(context.getString(R.string.Speed)+" : "+Speed+" ms");
				// Resetting Times to 0 replays the eight-step test at the new speed. A new thread
				// starts only if none is alive; a running loop picks up the reset count itself. The
				// reset comes after the start, which sets Times to 100.
				if (thread==null||!thread.isAlive()) {
					StarFlashTEST();
				}
				Times=0;
			}
		});
        SeekBar_SMSTimes.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				// Progress 0..19 gives 1..20 flashes per SMS, and the dialog title is updated
				// together with the row label.
				int SMSTimes = progress+1;
				RingSettings.settings.edit().putInt(RingSettings.Setting_SMSTimes, SMSTimes).commit();
				Text_flashSMSTimes.setText(""+SMSTimes+" "+getResources().getString(R.string.Times));
				Alert_SMS.setTitle(context.getString(R.string.TimesOfFlashonSMS_A)+" : "+SMSTimes+" "+getResources().getString(R.string.Times));
			}
		});
        SeekBar_CallTimes.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				// This local Times hides the field of the same name, so the test-step counter is
				// untouched here. Progress 19 gives 20, which is shown as the always label.
				int Times = progress+1;
				RingSettings.settings.edit().putInt(RingSettings.Setting_CallTimes, Times).commit();
				if (Times<20) {
					Text_flashCallTimes.setText(""+Times+" "+getResources().getString(R.string.Times));
		        	Alert_Incoming.setTitle(getResources().getString(R.string.TimesOfFlashonCall)+" : "+Times+" "+getResources().getString(R.string.Times));
				}
				else {
					Text_flashCallTimes.setText(getResources().getString(R.string.Always));
					Alert_Incoming.setTitle(getResources().getString(R.string.TimesOfFlashonCall)+" : "+getResources().getString(R.string.Always));
				}
			}
		});
        SeekBar_Battery.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				// Progress 0..98 gives 2..100 percent.
				int BatteryLife = progress+2;
				RingSettings.settings.edit().putInt(RingSettings.Setting_BatteryLife, BatteryLife).commit();
				Text_Battery.setText(""+BatteryLife+"%");
				Alert_Battery.setTitle(context.getString(R.string.BatteryStop1)+" "+BatteryLife+"% "+context.getString(R.string.BatteryStop2));
			}
		});
	}
	
	/**
	 * Any exception from startService is caught and ignored, so the screen carries on either way.
	 */
	private void StarService() {
		try 							{startService(intent);} 
		catch (Exception e) 			{}
	}
	
	/**
	 * Fully stops the test: it interrupts the thread, drops the reference so the speed listener
	 * and StarFlashTEST see no live thread, and clears the loop flag and the step count. It does
	 * nothing when no thread exists.
	 */
	private void StopFlash() {
		if (thread!=null) {
			thread.interrupt();
			thread=null;
			isrun=false;
			Times=0;
		}
	}	
	private void StopService() {
		try 							{stopService(intent);} 
		catch (Exception e) 			{}
	}
	
	/**
	 * This must run first in onCreate: it sets context, opens the static preferences under the
	 * private name Preference only if they are still null, builds the service intent, and creates
	 * the seek bars and picker that initialAlertDialog places in dialogs.
	 */
	private void initial() {
		//initialSetting
		context=this;
		//initialValue
        if(RingSettings.settings==null)	{RingSettings.settings=getSharedPreferences("Preference", MODE_PRIVATE);}
        // StopService and StarService both reuse this single intent for FlashOnCallService.
        intent = new Intent(context, FlashOnCallService.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        //initialObject
        
		CheckBox_normal = (CheckBox) findViewById(R.id.CheckBox_normal);
		CheckBox_vibrate = (CheckBox) findViewById(R.id.CheckBox_vibrate);
		CheckBox_Silent = (CheckBox) findViewById(R.id.CheckBox_Silent);
		CheckBox_SMS = (CheckBox) findViewById(R.id.CheckBox_SMS);
        CheckBox_Shake = (CheckBox) findViewById(R.id.CheckBox_Shake);
		
		Text_Speed = (TextView) findViewById(R.id.Text_NSpeed);
		Text_flashSMSTimes = (TextView) findViewById(R.id.Text_flashSMSTimes);
		Text_flashCallTimes = (TextView) findViewById(R.id.Text_NTimes);
		Text_Battery = (TextView) findViewById(R.id.Text_Battery);
		Text_TimeSetStart = (TextView) findViewById(R.id.Text_TimeSetStart);
		Text_TimeSetEnd = (TextView) findViewById(R.id.Text_TimeSetEnd);
		layout_Speed = (LinearLayout) findViewById(R.id.layout_NSpeed);
		layout_flashSMSTimes = (LinearLayout) findViewById(R.id.layout_flashSMSTimes);
		layout_flashCallTimes = (LinearLayout) findViewById(R.id.layout_NTimes);
		layout_battery = (LinearLayout) findViewById(R.id.layout_battery);
		Text_Sun = (TextView) findViewById(R.id.Text_Sun);
		Text_Mon = (TextView) findViewById(R.id.Text_Mon);
		Text_Tue = (TextView) findViewById(R.id.Text_Tue);
		Text_Wed = (TextView) findViewById(R.id.Text_Wed);
		Text_Thu = (TextView) findViewById(R.id.Text_Thu);
		Text_Fri = (TextView) findViewById(R.id.Text_Fri);
		Text_Sat = (TextView) findViewById(R.id.Text_Sat);
				
		// These widgets are not in the layout; they become dialog content in initialAlertDialog.
		SeekBar_Speed = new SeekBar(context);
		SeekBar_SMSTimes = new SeekBar(context);
		SeekBar_CallTimes = new SeekBar(context);
		SeekBar_Battery = new SeekBar(context);
		
		Layout_FlashOnNotification = (LinearLayout) findViewById(R.id.Layout_FlashOnNotification);
		
		// The maxima fix the ranges: 16 speed steps, 20 steps each for the SMS and call counts,
		// and 99 battery steps covering 2 to 100 percent.
		SeekBar_Speed.setMax(15);
		SeekBar_SMSTimes.setMax(19);
		SeekBar_CallTimes.setMax(19);
		SeekBar_Battery.setMax(98);
		
		// The picker uses the 24-hour view and starts at 6:20; it is not set from the stored
		// times.
		TimeSet = new TimePicker(context);
		TimeSet.setIs24HourView(true);
		TimeSet.setCurrentHour(6);
		TimeSet.setCurrentMinute(20);
		
		//AdInit
		adLayout = (LinearLayout) findViewById(R.id.AdLayout);
		// The banner is added to AdLayout and loaded at once.
		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		adLayout.addView(adView);
		AdRequest adRequest = new AdRequest();
		adView.loadAd(adRequest);
	}
	
	/**
	 * Builds five dialogs, each with an OK button that only dismisses it; titles start from stored
	 * values, using the same defaults as ResumeSetting, and the seek-bar listeners rewrite them
	 * later.
	 */
	private void initialAlertDialog() {
		Bulder_Speed = new AlertDialog.Builder(context);
    	Bulder_Speed.setTitle(context.getString(R.string.Speed)+" : "+RingSettings.settings.getInt(RingSettings.Setting_Speed, 700)+" ms");
    	Bulder_Speed.setView(SeekBar_Speed);
    	Bulder_Speed.setPositiveButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Alert_Speed.dismiss();
			}
		});
    	Alert_Speed = Bulder_Speed.create();
        
        Bulder_SMS = new AlertDialog.Builder(context);
        Bulder_SMS.setTitle(context.getString(R.string.TimesOfFlashonSMS_A)+" : "+RingSettings.settings.getInt(RingSettings.Setting_SMSTimes, 3)+" "+context.getString(R.string.Times));
        Bulder_SMS.setView(SeekBar_SMSTimes);
        Bulder_SMS.setPositiveButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Alert_SMS.dismiss();
			}
		});
        Alert_SMS = Bulder_SMS.create();
        
        Bulder_Incoming = new AlertDialog.Builder(context);
        // A stored 20 means always, matching the label logic in ResumeSetting and in the call
        // seek-bar listener.
        int CallTime = RingSettings.settings.getInt(RingSettings.Setting_CallTimes, 20);
        if (CallTime<20){
        	Bulder_Incoming.setTitle(getResources().getString(R.string.TimesOfFlashonCall)+" : "+CallTime+" "+getResources().getString(R.string.Times));
        }
        else {
        	Bulder_Incoming.setTitle(getResources().getString(R.string.TimesOfFlashonCall)+" : "+getResources().getString(R.string.Always));
		}
    	Bulder_Incoming.setView(SeekBar_CallTimes);
		Bulder_Incoming.setPositiveButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Alert_Incoming.dismiss();
			}
		});
        Alert_Incoming = Bulder_Incoming.create();
        
        Bulder_TimeDialog = new AlertDialog.Builder(context);
        Bulder_TimeDialog.setTitle(context.getString(R.string.TimePicker));
        Bulder_TimeDialog.setView(TimeSet);
        Bulder_TimeDialog.setPositiveButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Alert_TimeDialog.dismiss();
			}
		});
        Alert_TimeDialog=Bulder_TimeDialog.create();
        
        Bulder_Battery = new AlertDialog.Builder(context);
        Bulder_Battery.setTitle(context.getString(R.string.BatteryStop1)+RingSettings.settings.getInt(RingSettings.Setting_BatteryLife, 15)+"% "+context.getString(R.string.BatteryStop2));
        Bulder_Battery.setView(SeekBar_Battery);
        Bulder_Battery.setPositiveButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Alert_Battery.dismiss();
			}
		});
        Alert_Battery=Bulder_Battery.create();
	}
	
	
	/**
	 * Starts the flash test only while FlashRingCamera.RingMode is 0, and sets it to 4, the mode
	 * passed with every LED call here; otherwise it does nothing. Any earlier thread is stopped
	 * before the new one is built.
	 */
	public void StarFlashTEST() {
		if (FlashRingCamera.RingMode==0) {
			FlashRingCamera.RingMode=4;
			StopFlash();
			thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Traced with FlashTimes 8 from Times 0, the messages 0,1,0,1,0,1,0,1 switch
					// the LED on and off four times; Times then reaches 8, and each later pass
					// sends 2 to release the camera until Times is reset.
					while (isrun) {
						if (Times>=FlashTimes) {
							Message m = new Message();
							m.what=2;
							handler.sendMessage(m);
						}
						else {
							Message m = new Message();
							m.what=Times%2;
							handler.sendMessage(m);
							Times++;		
						}
						try {
							// The sleep uses the current speed setting. An interrupt during or
							// before it throws here, and the break ends the thread.
							Thread.sleep(RingSettings.settings.getInt(RingSettings.Setting_Speed, 700));
						} catch (Exception e) {break;}
					}
				}
			});
			// isrun must be true before start or the loop would exit at once; Times=100 starts the
			// thread in its release-only state, so nothing flashes until the speed bar moves.
			isrun=true;
			Times=100;
			thread.start();
		}
	}
	
	
    @Override
    public void onBackPressed() {
    	// Back shows a choice instead of leaving: rate the app, or save and exit. Settings are
    	// already committed, so both paths lose nothing.
    	AlertDialog.Builder aDialog = new AlertDialog.Builder(this);
    	aDialog.setTitle(getResources().getString(R.string.Give_rate));
    	aDialog.setPositiveButton(getResources().getString(R.string.Rate), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//Open AndroidMarket
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Tries the store app's scheme first, then the web page, then shows a toast; the
				// screen closes in every case.
				intent.setData(Uri.parse("market://details?id=com.altaria.flashoncall"));
	        	if (!MyStartActivity(intent)) {
	        		//if Android Market not exist open Play website
	        		intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.altaria.flashoncall"));
	        		if (!MyStartActivity(intent)) {
	        		//if play website is not available show a message
	        			Toast.makeText(context, "Could not open Android market, please install the market app.", Toast.LENGTH_SHORT).show();
	        		}
				}
	        	finish();
			}
		});
    	aDialog.setNegativeButton(getResources().getString(R.string.Save_Exit), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
    			finish();
			}
    	});
    	aDialog.create().show();
    }
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ActivityStackControlUtil.add(this);
		// Order matters here: initial() supplies the context, preferences and service intent; the
		// service is stopped and then started again; the dialogs need the seek bars; and
		// ResumeSetting must come before SetAction so that loading values fires no listener.
		initial();
		StopService();
		StarService();
		initialAlertDialog();
		InitialHandler();
		ResumeSetting();
		SetAction();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds one item with id 1, the only id onOptionsItemSelected acts on.
		menu.add(Menu.NONE, 1, Menu.NONE, getResources().getString(R.string.ALTARIA));
		return super.onCreateOptionsMenu(menu);
	}
	
    @Override
    protected void onDestroy() {
    	// Removing from the stack and destroying the ad share one guard, so an exception in the
    	// first skips the second, but finishProgram still runs.
    	try {
        	ActivityStackControlUtil.remove(this);
    		adView.destroy();		
        	}
    	catch (Exception e) {}
       	ActivityStackControlUtil.finishProgram();
       	super.onDestroy();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		  switch (item.getItemId()) {
		      case 1:
		          // Opens a web page in a browser, using a fade transition.
		          Uri uriUrl_Facebook = Uri.parse("https://social.example/developer");  
		          Intent intent_Facebook= new Intent(Intent.ACTION_VIEW, uriUrl_Facebook);
		          startActivity(intent_Facebook);
		          overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		      break;
		      default:
		      break;
		  }
		  return super.onOptionsItemSelected(item);
	}
    
    @Override
    protected void onPause() {
    	// ReleaseThread leaves the thread field set, so StopFlash still sees it and clears it.
    	// Both together stop the loop and allow StarFlashTEST in onResume to build a new one.
    	// The LED is freed here, as the stopped loop sends no more off or release messages.
    	ReleaseThread();
    	StopFlash();
    	FlashRingCamera.ReleaseCamera(4);
    	// The toast confirms saving, though each change was already committed when it was made.
    	Toast.makeText(context, getResources().getString(R.string.Settings_saved), Toast.LENGTH_SHORT).show();
    	super.onPause();
    }
    
    @Override
    protected void onResume() {
    	// On first start this runs after onCreate, so the handler already exists; because Times is
    	// set to 100, the new thread starts silent.
    	StarFlashTEST();
    	super.onResume();
    }
}
