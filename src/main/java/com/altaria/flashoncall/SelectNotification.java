/*
 * Lets the user choose which launcher apps trigger a flash notification and set the flash count,
 * the flash interval and a low-battery cutoff. Each choice is saved at once in the shared
 * RingSettings preferences. onCreate finds the views, builds three slider dialogs, loads the
 * stored values and attaches listeners, then starts a background query for launcher activities. A
 * Handler on the main thread drives the rest: message 1 builds rows of two apps off the main
 * thread, and message 2 adds them to the screen and schedules message 3, which shows a banner ad
 * three seconds later.
 */
package com.altaria.flashoncall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class SelectNotification extends Activity {
	/**
	 * Holds whichever progress dialog is current, first LoadApp's and then CreateAppView's; each
	 * worker thread dismisses the one showing when it finishes.
	 */
	private ProgressDialog PDialog;
	/**
	 * Built in code rather than in the layout because each is the only content of its dialog;
	 * Initial sets their ranges.
	 */
	private SeekBar SeekBar_NSpeed, SeekBar_NTimes, SeekBar_Battery;
	private AlertDialog Alert_Speed, Alert_Notify, Alert_Battery;
	private AlertDialog.Builder Bulder_Speed, Bulder_Notify, Bulder_Battery;
	private Handler handler;
	private Thread LoadAppThread, AddViewThread;
	/**
	 * Launcher activities, filled by LoadApp's thread before message 1 is sent and read by
	 * CreateAppView's thread; null until then.
	 */
	private List<ResolveInfo> appsList;
	private LinearLayout Layout_AppView, layout_Speed,
			layout_NotifyTimes, layout_Battery;
	private Context context;
	private TextView Text_NTimes, Text_NSpeed, Text_Battery;
	/**
	 * Rows built off the main thread wait here until ShowView attaches them to Layout_AppView on
	 * the main thread.
	 */
	private ArrayList<View> views;
	private Button Btn_TurnA;
	private CheckBox CheckBox_CallOff, CheckBox_EnableScreenOff;

	/**
	 * initialDialog reads the times and speed settings through RingSettings constants, so the
	 * titles it builds show the stored values only while those constants hold these same strings.
	 */
	private String Setting_NotificationTimes = "Setting_NotificationTimes";
	private String Setting_NotificationSpeed = "Setting_NotificationSpeed";
	private String Setting_OnlyScreenOff = "Setting_OnlyScreenOff";
	private String Setting_CallOff = "Setting_CallOff";

	/**
	 * Both are set only by ShowAd.
	 */
	LinearLayout adLayout;
	AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_notification);
		// Initial must come first: it sets context, opens the preferences and creates the SeekBars
		// that initialDialog places in dialogs.
		Initial();
		initialDialog();
		InitialHandler();
		// Runs before SetAction, so its setProgress and setChecked calls fire no listeners and
		// write nothing back to the preferences.
		ResumeSetting();
		// The click handlers set here show the dialogs from initialDialog, so that call must come
		// earlier.
		SetAction();
		LoadApp();
	}

	private void LoadApp() {
		// Indeterminate and cancelable; cancelling only hides the dialog, and the query thread
		// still runs and sends message 1.
		PDialog = ProgressDialog.show(context, getResources().getString(
				R.string.PleaseWait), getResources().getString(
				R.string.Loading), true);
		PDialog.setCancelable(true);
		PDialog.show();
		LoadAppThread = new Thread() {

			@Override
			public void run() {
				try {
					// A short pause before the query; an interruption is ignored and the query
					// still runs.
					Thread.sleep(100);
				} catch (Exception e) {

				}
				Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
				mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

				// Returns one entry per launcher activity, so an app with several such activities
				// appears more than once.
				appsList = getPackageManager().queryIntentActivities(mainIntent,
						0);
				// Dismissed before message 1, whose handler puts the next dialog in PDialog.
				PDialog.dismiss();
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);

			}
		};
		LoadAppThread.start();
	}

	private void CreateAppView() {
		// Replaces the reference in PDialog; the dialog from LoadApp was already dismissed.
		PDialog = ProgressDialog.show(context, getResources().getString(
				R.string.PleaseWait), getResources().getString(
				R.string.Loading), true);
		PDialog.setCancelable(true);
		PDialog.show();
		AddViewThread = new Thread() {

			@Override
			public void run() {
				// Each row holds two apps: left and right
				for (int i = 0; i < appsList.size(); i = i + 2) {

					// Row i pairs appsList[i] on the left with appsList[i+1] on the right; with 5
					// apps, i takes 0, 2 and 4, and the third row has only a left app.
					View item_view = LayoutInflater.from(context).inflate(
							R.layout.app_item, null);
					LinearLayout Layout_LeftPart = (LinearLayout) item_view
							.findViewById(R.id.Layout_LeftPart);
					ImageView leftIcon = (ImageView) item_view
							.findViewById(R.id.Image_LeftPart);
					TextView leftText = (TextView) item_view
							.findViewById(R.id.Text_LeftPart);
					LinearLayout Layout_RightPart = (LinearLayout) item_view
							.findViewById(R.id.Layout_RightPart);
					ImageView rightIcon = (ImageView) item_view
							.findViewById(R.id.Image_RightPart);
					TextView rightText = (TextView) item_view
							.findViewById(R.id.Text_RightPart);
					final String appName = appsList.get(i).activityInfo
							.loadLabel(getPackageManager()).toString();
					Drawable drawable = appsList.get(i).activityInfo
							.loadIcon(getPackageManager());
					// The package name is the preference key for the on/off choice, so all
					// launcher activities of one package share one state.
					final String packageName = appsList.get(i).activityInfo.packageName;
					// A stored true gives the brighter tile (alpha 0x77) and false the dimmer one
					// (alpha 0x1A); the click handler uses the same pair.
					if (RingSettings.settings.getBoolean(packageName, false)) {
						Layout_LeftPart.setBackgroundColor(0x77FFFFFF);
					} else {
						Layout_LeftPart.setBackgroundColor(0x1AFFFFFF);
					}
					Layout_LeftPart
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// Reads the current value, stores its negation and commits
									// synchronously, then reads it back to pick the toast and
									// background, so the tile follows what was saved.
									RingSettings.settings
											.edit()
											.putBoolean(
													packageName,
													!RingSettings.settings
															.getBoolean(
																	packageName,
																	false))
											.commit();
									if (RingSettings.settings.getBoolean(
											packageName, false)) {
										// The toast appears only when an app is switched on;
										// switching off just dims the tile.
										Toast.makeText(
												context,
												appName
														+ " "
														+ getResources()
																.getString(
																		R.string.Added_Done),
												Toast.LENGTH_SHORT).show();
										Layout_LeftPart
												.setBackgroundColor(0x77FFFFFF);
									} else {
										Layout_LeftPart
												.setBackgroundColor(0x1AFFFFFF);
									}

								}
							});
					leftIcon.setImageDrawable(drawable);
					leftText.setText(appName);

					// Skipped for the last app when the count is odd, so the right part keeps its
					// layout defaults.
					if (i + 1 < appsList.size()) {
						final String appName2 = appsList.get(i + 1).activityInfo
								.loadLabel(getPackageManager()).toString();
						Drawable drawable2 = appsList.get(i + 1).activityInfo
								.loadIcon(getPackageManager());
						final String packageName2 = appsList.get(i + 1).activityInfo.packageName;
						if (RingSettings.settings.getBoolean(packageName2, false)) {
							Layout_RightPart.setBackgroundColor(0x77FFFFFF);
						} else {
							Layout_RightPart.setBackgroundColor(0x1AFFFFFF);
						}
						Layout_RightPart
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										RingSettings.settings
												.edit()
												.putBoolean(
														packageName2,
														!RingSettings.settings
																.getBoolean(
																		packageName2,
																		false))
												.commit();
										if (RingSettings.settings.getBoolean(
												packageName2, false)) {
											Toast.makeText(
													context,
													appName2
															+ " "
															+ getResources()
																	.getString(
																			R.string.Added_Done),
													Toast.LENGTH_SHORT).show();
											Layout_RightPart
													.setBackgroundColor(0x77FFFFFF);
										} else {
											Layout_RightPart
													.setBackgroundColor(0x1AFFFFFF);
										}

									}
								});
						rightIcon.setImageDrawable(drawable2);
						rightText.setText(appName2);
					}

					// Rows are only collected here; attaching them waits for ShowView on the main
					// thread.
					views.add(item_view);
				}
				// Message 2 is sent before this thread dismisses the dialog; the handler drops it
				// if the activity is finishing.
				Message message = new Message();
				message.what = 2;
				handler.sendMessage(message);
				PDialog.dismiss();
			}
		};
		AddViewThread.start();

	}

	@Override
	protected void onDestroy() {
		// adView is set only by ShowAd, so it is still null if the screen closes before the ad
		// delay ends; any exception from destroy is swallowed so that super.onDestroy still runs.
		try {
			adView.destroy();
		} catch (Exception e) {
		}
		super.onDestroy();
	}
	
	private void InitialHandler() {
		// Created during onCreate, so handleMessage runs on the main thread. The codes must match
		// those sent by LoadApp (1), CreateAppView (2) and ShowAdPrepare (3). A message that
		// arrives once the screen is closing is dropped, so no dialog or banner outlives it.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				if (isFinishing()) {
					return;
				}
				switch (msg.what) {
				case 1:
					CreateAppView();
					break;
				case 2:
					ShowView();
					break;
				case 3:
					ShowAd();
					break;
				default:
					break;
				}

				super.handleMessage(msg);
			}
		};
	}

	private void SetAction() {
		// Each settings row opens its prebuilt dialog; the dialog holds the slider, and the row
		// shows only the current value.
		layout_Speed.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Alert_Speed.show();

			}
		});

		layout_NotifyTimes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Alert_Notify.show();

			}
		});

		layout_Battery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Alert_Battery.show();

			}
		});

		Btn_TurnA.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the system accessibility settings screen through its action string.
				Intent intent = new Intent(
						"android.settings.ACCESSIBILITY_SETTINGS");
				startActivityForResult(intent, 0);

			}
		});
		// Saved the moment the box changes, with no confirm step.
		CheckBox_EnableScreenOff
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton button,
							boolean isChecked) {
						RingSettings.settings.edit()
								.putBoolean(Setting_OnlyScreenOff, isChecked)
								.commit();

					}

				});

		CheckBox_CallOff
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton button,
							boolean isChecked) {
						RingSettings.settings.edit()
								.putBoolean(Setting_CallOff, isChecked).commit();

					}
				});

		SeekBar_NTimes
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// The stored value is written on every progress step, including during a
						// drag. Progress 0 to 19 maps to 1 to 20 flashes; for example, progress 2
						// stores 3.
						RingSettings.settings
								.edit()
								.putInt(Setting_NotificationTimes,
										progress + 1).commit();
						// The row text and the dialog title are updated together so both show the
						// value just saved.
						Text_NTimes.setText(String.valueOf(progress + 1) + " "
								+ getResources().getString(R.string.Times));
						Alert_Notify.setTitle(context
								.getString(R.string.TimesOfFlashOnNotification)
								+ String.valueOf(progress + 1)
								+ " "
								+ context.getString(R.string.Times));
					}
				});

		SeekBar_NSpeed
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Progress 0 to 15 maps to 100 to 1600 ms in steps of 100; for example,
						// progress 6 stores 700, the default used when nothing is stored.
						RingSettings.settings.edit()
								.putInt(Setting_NotificationSpeed,
										(progress + 1) * 100).commit();
						Text_NSpeed
								.setText(String.valueOf((progress + 1) * 100)
										+ "ms");
						Alert_Speed.setTitle(context
								.getString(R.string.Speed)
								+ " : "
								+ String.valueOf((progress + 1) * 100) + " ms");
					}
				});
		SeekBar_Battery
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Progress 0 to 98 maps to 2 to 100 percent; progress 13 stores 15, the
						// default. Unlike the other two sliders, this one takes its key from
						// RingSettings.
						RingSettings.settings
								.edit()
								.putInt(RingSettings.Setting_BatteryLife2,
										progress + 2).commit();
						Text_Battery.setText(String.valueOf(progress + 2)
								+ "%");
						Alert_Battery
								.setTitle(context
										.getString(R.string.BatteryStop1)
										+ " "
										+ String.valueOf(progress + 2)
										+ "% "
										+ context
												.getString(R.string.BatteryStop2));

					}
				});

	}

	private void initialDialog() {
		// Each dialog is built once and reused; its first title shows the stored value or the
		// default (700 ms, 3 times, 15 percent), and the slider listeners retitle it later.
		Bulder_Speed = new AlertDialog.Builder(this.context);

		Bulder_Speed.setTitle(context.getString(R.string.Speed) + " : "
				+ RingSettings.settings.getInt(
						RingSettings.Setting_NotificationSpeed, 700) + " ms");
		// Uses the SeekBar created in Initial as the whole dialog body.
		Bulder_Speed.setView(SeekBar_NSpeed);

		Bulder_Speed.setPositiveButton(context.getString(R.string.OK),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK only closes the dialog; the value was already saved as the slider
						// moved.
						Alert_Speed.dismiss();

					}
				});
		Alert_Speed = Bulder_Speed.create();

		Bulder_Notify = new AlertDialog.Builder(this.context);

		Bulder_Notify.setTitle(context
				.getString(R.string.TimesOfFlashOnNotification)
				+ RingSettings.settings.getInt(
						RingSettings.Setting_NotificationTimes, 3)
				+ " "
				+ context.getString(R.string.Times));
		Bulder_Notify.setView(SeekBar_NTimes);

		Bulder_Notify.setPositiveButton(context.getString(R.string.OK),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Alert_Notify.dismiss();

					}
				});
		Alert_Notify = Bulder_Notify.create();

		Bulder_Battery = new AlertDialog.Builder(this.context);

		Bulder_Battery.setTitle(context.getString(R.string.BatteryStop1)
				+ " "
				+ RingSettings.settings.getInt(
						RingSettings.Setting_BatteryLife2, 15) + "% "
				+ context.getString(R.string.BatteryStop2));
		Bulder_Battery.setView(SeekBar_Battery);

		Bulder_Battery.setPositiveButton(context.getString(R.string.OK),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Alert_Battery.dismiss();

					}
				});
		Alert_Battery = Bulder_Battery.create();

	}

	private void ResumeSetting() {
		// The later setText calls on Text_NTimes and Text_NSpeed overwrite these, so only the
		// number and unit stay on screen.
		Text_NTimes
				.setText(getResources().getString(
						R.string.TimesOfFlashOnNotification)
						+ RingSettings.settings.getInt(
								Setting_NotificationTimes, 3)
						+ " "
						+ getResources().getString(R.string.Times));

		Text_NSpeed.setText(getResources().getString(R.string.Speed)
				+ RingSettings.settings.getInt(Setting_NotificationSpeed, 700)
				+ "ms");
		// The inverse of the speed listener: 700 ms gives 700 / 100 - 1 = 6. Integer division
		// drops any remainder, so 750 also gives 6.
		SeekBar_NSpeed.setProgress(RingSettings.settings.getInt(
				Setting_NotificationSpeed, 700) / 100 - 1);

		Text_NSpeed.setText(RingSettings.settings.getInt(
				Setting_NotificationSpeed, 700) + "ms");
		// The inverse of the times mapping: the default 3 gives progress 2.
		SeekBar_NTimes.setProgress(RingSettings.settings.getInt(
				Setting_NotificationTimes, 3) - 1);

		Text_NTimes.setText(String.valueOf(RingSettings.settings.getInt(
				Setting_NotificationTimes, 3)) + " "
				+ context.getString(R.string.Times));

		// Both boxes show as checked when no value is stored.
		CheckBox_EnableScreenOff.setChecked(RingSettings.settings.getBoolean(
				Setting_OnlyScreenOff, true));
		CheckBox_CallOff.setChecked(RingSettings.settings.getBoolean(
				Setting_CallOff, true));

		Text_Battery.setText(String.valueOf(RingSettings.settings.getInt(
				RingSettings.Setting_BatteryLife2, 15))
				+ "%");
		// The inverse of the battery mapping: the default 15 gives progress 13.
		SeekBar_Battery
				.setProgress(RingSettings.settings.getInt(
						RingSettings.Setting_BatteryLife2, 15) - 2);
	}

	private void Initial() {
		context = this;
		views = new ArrayList<View>();
		// The preferences are a static shared with the rest of the app; they are opened here, as
		// "Preference" in private mode, only if nothing has set them yet.
		if (RingSettings.settings == null) {
			RingSettings.settings = getSharedPreferences("Preference",
					MODE_PRIVATE);
		}

		Layout_AppView = (LinearLayout) findViewById(R.id.Layout_AppView);

		layout_Speed = (LinearLayout) findViewById(R.id.layout_Speed);
		layout_NotifyTimes = (LinearLayout) findViewById(R.id.layout_NotifyTimes);
		layout_Battery = (LinearLayout) findViewById(R.id.layout_Battery);

		Btn_TurnA = (Button) findViewById(R.id.Btn_TurnA);

		CheckBox_EnableScreenOff = (CheckBox) findViewById(R.id.CheckBox_EnableScreenOff);
		CheckBox_CallOff = (CheckBox) findViewById(R.id.CheckBox_CallOff);

		Text_NTimes = (TextView) findViewById(R.id.Text_NotifyTimes);
		Text_NSpeed = (TextView) findViewById(R.id.Text_Speed);
		Text_Battery = (TextView) findViewById(R.id.Text_Battery);

		SeekBar_NTimes = new SeekBar(context);
		SeekBar_NSpeed = new SeekBar(context);
		SeekBar_Battery = new SeekBar(context);

		// These maximums fix the ranges the listeners map: 19 gives 1 to 20 flashes, 15 gives 100
		// to 1600 ms and 98 gives 2 to 100 percent.
		SeekBar_NTimes.setMax(19);
		SeekBar_NSpeed.setMax(15);
		SeekBar_Battery.setMax(98);

	}

	private void ShowAd() {
		// Reached only through message 3 on the main thread; adds the banner to AdLayout and loads
		// it with a default request.
		adLayout = (LinearLayout) findViewById(R.id.AdLayout);
		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		adLayout.addView(adView);
		AdRequest adRequest = new AdRequest();
		adView.loadAd(adRequest);
	}

	private void ShowAdPrepare() {
		// Waits three seconds on a background thread, then sends message 3 so the ad view is built
		// on the main thread; an interruption only shortens the wait.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(3000);
				} catch (Exception e) {

				}
				Message message = new Message();
				message.what = 3;
				handler.sendMessage(message);

			}
		}).start();
	}

	private void ShowView() {
		// Runs on the main thread through message 2, which is why the rows are attached here and
		// not in the thread that built them; each call also schedules one ad.
		for (int i = 0; i < views.size(); i++) {
			Layout_AppView.addView(views.get(i));
		}
		ShowAdPrepare();
	}
}
