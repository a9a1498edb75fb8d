/*
 * Runs MainActivity under Robolectric and checks several behaviours. Its widgets read and write
 * the shared preferences, and its dialogs store slider and time values and update their labels.
 * Leaving offers a rating, with a store link, a web link and a toast as fallbacks. Destroying it
 * finishes the activities listed in ActivityStackControlUtil and removes the banner. start records
 * the controller, so FlashTestBase destroys the activity afterwards while cases can still drive
 * pause, stop or destroy by hand; dialog contents come from ShadowAlertDialog's latest dialog.
 */
package com.altaria.flashoncall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TimePicker;

import com.google.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends FlashTestBase {
    private ActivityController<MainActivity> controller;

    private MainActivity start() {
        // setup runs create, start, post-create, resume and visible in one call.
        controller = track(Robolectric.buildActivity(MainActivity.class)).setup();
        return controller.get();
    }

    /** Clicks a row and gives back the view its dialog shows. */
    private static View dialogView(Activity activity, int rowId) {
        activity.findViewById(rowId).performClick();
        // Only the most recently shown dialog is returned, so each row click must come directly
        // before this lookup.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getView();
    }

    @Test
    public void launcherStartsMainActivityWithSavedSettingsAndTheService() {
        // Stored before start so that creation shows them: the label reads 300 ms, not the base
        // class's 50.
        prefs.edit().putInt(RingSettings.Setting_Speed, 300).putBoolean(RingSettings.Setting_SMS, false).commit();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);

        MainActivity activity = start();
        assertEquals("300 ms", text(activity, R.id.Text_NSpeed));
        // With no stored value, the start time shows 00:00 and the call count shows Always.
        assertEquals("00:00", text(activity, R.id.Text_TimeSetStart));
        assertEquals("Always", text(activity, R.id.Text_NTimes));
        assertFalse(((CheckBox) activity.findViewById(R.id.CheckBox_SMS)).isChecked());
        // Creating the activity is expected to start FlashOnCallService.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(FlashOnCallService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void checkboxesPersistTheirSettings() {
        MainActivity activity = start();
        int[] ids = {R.id.CheckBox_normal, R.id.CheckBox_vibrate, R.id.CheckBox_Silent, R.id.CheckBox_SMS, R.id.CheckBox_Shake};
        String[] keys = {RingSettings.Setting_Normal, RingSettings.Setting_Vibrate, RingSettings.Setting_Silent,
                RingSettings.Setting_SMS, RingSettings.Setting_Shake};
        // Each click flips a box away from its default, so the stored value must become the
        // opposite; only shake starts unchecked.
        boolean[] defaults = {true, true, true, true, false};
        for (int i = 0; i < ids.length; i++) {
            activity.findViewById(ids[i]).performClick();
            assertEquals(keys[i], !defaults[i], prefs.getBoolean(keys[i], defaults[i]));
        }
    }

    @Test
    public void timeLabelsStoreTheWindowAndDaysToggle() {
        MainActivity activity = start();
        TimePicker picker = (TimePicker) dialogView(activity, R.id.Text_TimeSetStart);
        // Changing the picker stores the time at once, zero-padded as HH:mm, and updates the label
        // without any confirm press.
        picker.setHour(7);
        picker.setMinute(5);
        assertEquals("07:05", prefs.getString(RingSettings.Setting_STime, null));
        assertEquals("07:05", text(activity, R.id.Text_TimeSetStart));

        picker = (TimePicker) dialogView(activity, R.id.Text_TimeSetEnd);
        picker.setHour(22);
        assertEquals("22:05", prefs.getString(RingSettings.Setting_ETime, null));
        // The end value goes under its own key and leaves the start value as it was set.
        assertEquals("07:05", prefs.getString(RingSettings.Setting_STime, null));

        int[] days = {R.id.Text_Sun, R.id.Text_Mon, R.id.Text_Tue, R.id.Text_Wed, R.id.Text_Thu, R.id.Text_Fri, R.id.Text_Sat};
        String[] keys = {RingSettings.Setting_SUN, RingSettings.Setting_MON, RingSettings.Setting_TUE, RingSettings.Setting_WED,
                RingSettings.Setting_THU, RingSettings.Setting_FRI, RingSettings.Setting_SAT};
        for (int i = 0; i < days.length; i++) {
            // An enabled day has background 0x44FFFFFF and a disabled one 0x11FFFFFF; two clicks
            // leave each day enabled again.
            assertEquals(0x44FFFFFF, shade(activity.findViewById(days[i])));
            activity.findViewById(days[i]).performClick();
            assertFalse(keys[i], prefs.getBoolean(keys[i], true));
            assertEquals(0x11FFFFFF, shade(activity.findViewById(days[i])));
            activity.findViewById(days[i]).performClick();
            assertTrue(keys[i], prefs.getBoolean(keys[i], false));
        }
    }

    @Test
    public void sliderDialogsStoreTheirValuesAndSpeedBlinksTheLed() {
        MainActivity activity = start();
        ((SeekBar) dialogView(activity, R.id.layout_NSpeed)).setProgress(1);
        // Progress 1 gives a speed of 200 ms, stored and shown on the label.
        assertEquals(200, prefs.getInt(RingSettings.Setting_Speed, 0));
        assertEquals("200 ms", text(activity, R.id.Text_NSpeed));
        // Choosing a speed lights the LED as a sample blink; pausing mid-blink must release the
        // camera.
        assertTrue(waitFor(() -> "torch".equals(flashMode())));
        controller.pause();
        assertNull("leaving mid-blink frees the LED", flashMode());
        controller.resume();

        ((SeekBar) dialogView(activity, R.id.layout_flashSMSTimes)).setProgress(4);
        // The SMS count is progress plus one: 4 gives 5 times.
        assertEquals(5, prefs.getInt(RingSettings.Setting_SMSTimes, 0));
        assertEquals("5 times", text(activity, R.id.Text_flashSMSTimes));

        SeekBar calls = (SeekBar) dialogView(activity, R.id.layout_NTimes);
        // The call count is also progress plus one, and the top value, 20 at progress 19, is
        // labelled Always.
        calls.setProgress(18);
        assertEquals("19 times", text(activity, R.id.Text_NTimes));
        calls.setProgress(19);
        assertEquals(20, prefs.getInt(RingSettings.Setting_CallTimes, 0));
        assertEquals("Always", text(activity, R.id.Text_NTimes));

        SeekBar battery = (SeekBar) dialogView(activity, R.id.layout_battery);
        // The battery cutoff is progress plus two: 0 gives 2% and 98 gives 100.
        battery.setProgress(0);
        assertEquals("2%", text(activity, R.id.Text_Battery));
        battery.setProgress(98);
        assertEquals(100, prefs.getInt(RingSettings.Setting_BatteryLife, 0));
    }

    @Test
    public void leavingOffersRatingSavesAndMenuOpensDeveloperPage() {
        MainActivity activity = start();
        // Back opens the rating dialog; its positive button opens the market entry and finishes
        // the activity.
        activity.onBackPressed();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Would you rate this app?", shadowOf(rate).getTitle().toString());
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Uri.parse("market://details?id=com.altaria.flashoncall"), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(activity.isFinishing());

        // Menu item 1 opens the developer page with a view intent.
        activity.onOptionsItemSelected(new RoboMenuItem(1));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://social.example/developer", page.getDataString());

        // Pausing saves the settings and confirms this with a toast.
        controller.pause();
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateFallsBackToTheWebPageThenAToast() {
        MainActivity activity = start();
        // With checkActivities on, startActivity fails when nothing resolves, so the market link
        // fails and only the added browser entry lets the web link open.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.altaria.flashoncall"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());

        // Once the browser entry is removed, both links fail and a toast appears instead.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(web, "com.example.browser");
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Could not open Android market, please install the market app.", ShadowToast.getTextOfLatestToast());

        activity.onBackPressed();
        // The negative button finishes the activity too.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void destroyingMainActivityFinishesTheOthersOnTheStack() {
        // A plain activity is put on ActivityStackControlUtil's list; destroying MainActivity must
        // finish it.
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityStackControlUtil.add(other);
        start();
        assertFalse(other.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(other.isFinishing());
        // Removed from the static list so it does not carry over into other cases.
        ActivityStackControlUtil.remove(other);
    }

    @Test
    public void bannerIsAddedLoadedAndDestroyedOnBothScreens() {
        MainActivity activity = start();
        // The banner must be AdLayout's first child, visible while the activity lives and gone
        // once it is destroyed.
        View banner = ((LinearLayout) activity.findViewById(R.id.AdLayout)).getChildAt(0);
        assertTrue(banner instanceof AdView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        controller.pause().stop().destroy();
        assertEquals(View.GONE, banner.getVisibility());

        // Built without track, so this activity is destroyed by hand below.
        ActivityController<SelectNotification> selectController = Robolectric.buildActivity(SelectNotification.class).setup();
        SelectNotification select = selectController.get();
        LinearLayout adLayout = select.findViewById(R.id.AdLayout);
        // The banner may appear later, so the looper runs in 50 ms steps for up to 6 s until
        // AdLayout has a child.
        long end = System.currentTimeMillis() + 6000;
        while (adLayout.getChildCount() == 0 && System.currentTimeMillis() < end) {
            runFor(50);
        }
        banner = adLayout.getChildAt(0);
        assertEquals(View.VISIBLE, banner.getVisibility());
        selectController.pause().stop().destroy();
        assertEquals(View.GONE, banner.getVisibility());
    }
}
