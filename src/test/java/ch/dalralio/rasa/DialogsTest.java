/*
 * Robolectric tests open MainActivity's three dialogs through a launch or its menu and check what
 * each one writes to three shared-preference files. The fields read the same files the activity
 * uses, so a value committed by one step is seen by the next launch in the same test. The notice
 * tests launch with nothing saved, so the notice shows on resume. The settings and about tests go
 * through openFromMenu, which marks the notice skipped first, so the latest dialog is the one the
 * menu item opened.
 */
package ch.dalralio.rasa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The notice, settings and about dialogs. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * Each field opens a preference file by the name the activity reads, so writing here before a
     * launch seeds what the activity will find.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences notice = app.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
    private final SharedPreferences wifi = app.getSharedPreferences(MainActivity.PREFS_NAME2, Context.MODE_PRIVATE);
    private final SharedPreferences theme = app.getSharedPreferences(MainActivity.PREFS_NAME3, Context.MODE_PRIVATE);

    /**
     * AlertDialog dispatches its button listeners through a handler on the main looper, so idling
     * the looper runs the listener before the caller checks the saved preferences.
     */
    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Storing "checked" before the launch keeps the notice from showing, so the latest dialog
     * afterwards is the one the menu item opens.
     */
    private MainActivity openFromMenu(int item) {
        notice.edit().putString("skipMessage", "checked").commit();
        MainActivity activity = MainActivityTest.launch();
        shadowOf(activity).clickMenuItem(item);
        return activity;
    }

    @Test
    public void noticeShowsOnResumeUntilSkipped() {
        // With no saved choice the notice shows on launch; ticking the skip box and pressing OK
        // stores "checked".
        MainActivityTest.launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.alert_dia_title), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.alert_dialog), shadowOf(dialog).getMessage().toString());
        ((CheckBox) dialog.findViewById(R.id.skip)).setChecked(true);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("checked", notice.getString("skipMessage", null));

        // Reset clears the shadow's record of the last dialog, so the null below proves that the
        // second launch showed none.
        ShadowAlertDialog.reset();
        MainActivityTest.launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void noticeCancelSavesTheCheckboxToo() {
        MainActivityTest.launch();
        // Cancel saves the box's state as well: the box is left unticked here, so "NOT checked" is
        // written.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("NOT checked", notice.getString("skipMessage", null));
    }

    @Test
    public void cancelActionStopsPlayerInsteadOfTheNotice() {
        // The "CENCEL_ACTION" intent makes the activity stop Player and show no notice, even
        // though skipMessage was never saved.
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, new Intent("CENCEL_ACTION")).setup();
        assertEquals(Player.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Played again and come back to: the cancel is not repeated.
        controller.pause().resume();
        // The earlier read consumed the one recorded stop, so null here means the pause and resume
        // sent no second stop.
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void settingsApplyTheThemeAtOnceAndOkSavesBoth() {
        // Seeding wifi-only and "Light" makes the dialog open with the box ticked and radio_theme2
        // checked, tying "Light" to the second button.
        wifi.edit().putString("wifiMessage", "checked").commit();
        theme.edit().putString("themeMessage", "Light").commit();
        MainActivity activity = openFromMenu(R.id.action_settings);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CheckBox onlyWifi = dialog.findViewById(R.id.wifi);
        assertTrue(onlyWifi.isChecked());
        assertTrue(((RadioButton) dialog.findViewById(R.id.radio_theme2)).isChecked());

        // Picking the third button recolours the open activity at once, before OK, to 0xff8c9eff,
        // the colour that a later launch with "Color" saved also gives.
        dialog.findViewById(R.id.radio_theme3).performClick();
        assertEquals(0xff8c9eff, MainActivityTest.background(activity));
        onlyWifi.setChecked(false);
        // OK writes both choices, the unticked box as "NOT checked" and the third theme as
        // "Color", and the fresh launch below reads the saved theme.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("NOT checked", wifi.getString("wifiMessage", null));
        assertEquals("Color", theme.getString("themeMessage", null));
        assertEquals(0xff8c9eff, MainActivityTest.background(MainActivityTest.launch()));
    }

    @Test
    public void settingsCancelSavesNothing() {
        openFromMenu(R.id.action_settings);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With no theme saved, the first button starts checked.
        assertTrue(((RadioButton) dialog.findViewById(R.id.radio_theme1)).isChecked());
        ((CheckBox) dialog.findViewById(R.id.wifi)).setChecked(true);
        dialog.findViewById(R.id.radio_theme2).performClick();
        // Cancel drops both the ticked box and the second theme, so neither key exists afterwards.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(wifi.contains("wifiMessage"));
        assertFalse(theme.contains("themeMessage"));
    }

    @Test
    public void settingsWithNoThemeCheckedStillSaveTheWifiFlag() {
        // "Blue" matches none of the buttons, so the group opens with nothing checked and reports
        // -1.
        theme.edit().putString("themeMessage", "Blue").commit();
        openFromMenu(R.id.action_settings);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(-1, ((RadioGroup) dialog.findViewById(R.id.radio_theme_grp)).getCheckedRadioButtonId());
        ((CheckBox) dialog.findViewById(R.id.wifi)).setChecked(true);
        // OK with no button checked leaves the saved "Blue" in place and still writes the wifi
        // flag.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("checked", wifi.getString("wifiMessage", null));
        assertEquals("Blue", theme.getString("themeMessage", null));
    }

    @Test
    public void aboutShowsItsTextWithClickableLinks() {
        openFromMenu(R.id.action_about);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.about_title), shadowOf(dialog).getTitle().toString());
        // A LinkMovementMethod plus exactly one URLSpan in the text make the link respond to taps;
        // the dialog's positive button reads "OK".
        TextView about = dialog.findViewById(R.id.about);
        assertTrue(about.getMovementMethod() instanceof LinkMovementMethod);
        Spanned text = (Spanned) about.getText();
        assertEquals(1, text.getSpans(0, text.length(), URLSpan.class).length);
        assertEquals(app.getString(R.string.ok), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }
}
