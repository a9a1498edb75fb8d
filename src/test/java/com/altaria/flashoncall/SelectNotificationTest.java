/*
 * Drives the SelectNotification screen under Robolectric. The checks cover launcher apps listed
 * two to a row, where a tap toggles a per-package preference. They also cover leaving mid-load,
 * which must open no late dialog, and the speed, count, battery and checkbox settings, which must
 * persist while a button opens accessibility settings. addLauncherApp registers fake launcher
 * entries before start builds the activity, so the screen's query sees them.
 */
package com.altaria.flashoncall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;

import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SelectNotificationTest extends FlashTestBase {
    private SelectNotification start() {
        // setup runs create, start and resume, so the returned activity is visible and its views
        // take clicks.
        return track(Robolectric.buildActivity(SelectNotification.class)).setup().get();
    }

    /**
     * The label is set as nonLocalizedLabel, so loadLabel returns it without any string resource.
     */
    private void addLauncherApp(Intent launcher, String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.nonLocalizedLabel = label;
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, info);
    }

    @Test
    public void listsLauncherAppsTwoToARowAndTapTogglesThem() {
        Intent launcher = new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER);
        addLauncherApp(launcher, "com.example.chat", "Chat");
        addLauncherApp(launcher, "com.example.mail", "Mail");
        addLauncherApp(launcher, "com.example.news", "News");
        // Names are read from this query result rather than assumed from insertion order, since
        // the screen's first entry is compared with apps.get(0).
        List<ResolveInfo> apps = app.getPackageManager().queryIntentActivities(launcher, 0);
        SelectNotification activity = start();
        LinearLayout rows = activity.findViewById(R.id.Layout_AppView);
        // Rows may be added after setup returns, so the count is only checked once at least one
        // row exists.
        assertTrue(waitFor(() -> rows.getChildCount() > 0));
        // Two apps to a row rounds up: three entries give (3 + 1) / 2 = 2 rows.
        assertEquals((apps.size() + 1) / 2, rows.getChildCount());

        View left = rows.getChildAt(0).findViewById(R.id.Layout_LeftPart);
        String packageName = apps.get(0).activityInfo.packageName;
        String label = apps.get(0).activityInfo.loadLabel(app.getPackageManager()).toString();
        assertEquals(label, ((TextView) left.findViewById(R.id.Text_LeftPart)).getText().toString());
        // An unselected entry is white at alpha 0x1A, and a selected one at alpha 0x77.
        assertEquals(0x1AFFFFFF, shade(left));
        left.performClick();
        assertTrue(prefs.getBoolean(packageName, false));
        assertEquals(0x77FFFFFF, shade(left));
        // Adding an app shows a toast of its label plus " added".
        assertEquals(label + " added", ShadowToast.getTextOfLatestToast());
        left.performClick();
        assertFalse(prefs.getBoolean(packageName, true));
        assertEquals(0x1AFFFFFF, shade(left));
    }

    @Test
    public void leavingWhileTheAppsLoadOpensNoDialogOnTheClosedScreen() {
        // Only create runs, so the dialog opened at create is still showing and can be cancelled
        // before the screen is finished and destroyed.
        ActivityController<SelectNotification> controller = track(Robolectric.buildActivity(SelectNotification.class)).create();
        ShadowDialog.getLatestDialog().cancel();
        controller.get().finish();
        controller.destroy();
        // The count is taken after destroy; runFor(400) lets delayed work run, and an unchanged
        // count means nothing opened a dialog on the closed screen.
        int shown = ShadowDialog.getShownDialogs().size();
        runFor(400);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void notificationSettingsPersistAndButtonOpensAccessibilitySettings() {
        SelectNotification activity = start();
        activity.findViewById(R.id.layout_Speed).performClick();
        ((SeekBar) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setProgress(2);
        assertEquals(300, prefs.getInt(RingSettings.Setting_NotificationSpeed, 0));
        assertEquals("300ms", text(activity, R.id.Text_Speed));

        activity.findViewById(R.id.layout_NotifyTimes).performClick();
        ((SeekBar) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setProgress(4);
        assertEquals(5, prefs.getInt(RingSettings.Setting_NotificationTimes, 0));
        assertEquals("5 times", text(activity, R.id.Text_NotifyTimes));

        activity.findViewById(R.id.layout_Battery).performClick();
        AlertDialog battery = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) shadowOf(battery).getView()).setProgress(8);
        assertEquals(10, prefs.getInt(RingSettings.Setting_BatteryLife2, 0));
        assertEquals("10%", text(activity, R.id.Text_Battery));

        // getBoolean defaults to true here, so a pass proves the click actually stored false.
        activity.findViewById(R.id.CheckBox_EnableScreenOff).performClick();
        assertFalse(prefs.getBoolean(RingSettings.Setting_OnlyScreenOff, true));
        activity.findViewById(R.id.CheckBox_CallOff).performClick();
        assertFalse(prefs.getBoolean(RingSettings.Setting_CallOff, true));

        activity.findViewById(R.id.Btn_TurnA).performClick();
        assertEquals("android.settings.ACCESSIBILITY_SETTINGS",
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }
}
