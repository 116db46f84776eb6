/*
 * Robolectric tests of the main screen: its state at launch, its theme colours, and what the play
 * button does for each combination of player and network state. Helpers fake the conditions the
 * activity queries. playerRunning sets the services that ActivityManager lists, and network sets
 * the wifi and mobile NetworkInfo and the active network. The Before step marks the notice skipped
 * so that no dialog covers the screen. launch and background are package-private statics, which
 * DialogsTest and PlayerTest reuse.
 */
package ch.dalralio.rasa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** The main screen and its play button. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void skipNotice() {
        // This runs only before this class's tests; DialogsTest seeds its own preferences.
        app.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).edit().putString("skipMessage", "checked").commit();
    }

    static MainActivity launch() {
        // setup drives the activity through create, start, post-create, resume and visible, so the
        // onResume work has already run when the activity is returned.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    static int background(MainActivity activity) {
        // The cast only holds while the window background is a plain ColorDrawable; any other
        // drawable throws ClassCastException.
        return ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor();
    }

    private void playerRunning(boolean running) {
        // A RunningServiceInfo naming Player makes the player look running; an empty list makes it
        // look stopped.
        ActivityManager.RunningServiceInfo player = new ActivityManager.RunningServiceInfo();
        player.service = new ComponentName(app, Player.class);
        shadowOf(app.getSystemService(ActivityManager.class))
                .setServices(running ? Collections.singletonList(player) : Collections.emptyList());
    }

    private void network(boolean wifi, boolean mobile) {
        // Both networks are always registered with their own state, and the active one is wifi if
        // connected, else mobile, else null: (false, true) makes mobile active, and (false, false)
        // leaves no active network.
        NetworkInfo wifiInfo = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true,
                wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        NetworkInfo mobileInfo = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE, 0, true,
                mobile ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileInfo);
        shadowOf(connectivity).setActiveNetworkInfo(wifi ? wifiInfo : mobile ? mobileInfo : null);
    }

    /**
     * Draining the main looper lets any label change posted by the click run before the label is
     * read.
     */
    private static String click(MainActivity activity) {
        Button play = activity.findViewById(R.id.play);
        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return play.getText().toString();
    }

    private String startedService() {
        // Each call consumes one recorded start, so null means nothing was started since the last
        // read.
        Intent started = shadowOf(app).getNextStartedService();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void launcherOpensTheMainScreen() {
        MainActivity activity = launch();
        assertEquals("Radio Rasa", ((TextView) activity.findViewById(R.id.textViewRasa)).getText().toString());
        assertEquals(app.getString(R.string.noti_txt), ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
        assertEquals("start", ((Button) activity.findViewById(R.id.play)).getText().toString());
        // 0xff212121 is the background when no theme is saved.
        assertEquals(0xff212121, background(activity));
    }

    @Test
    public void runningPlayerLabelsTheButtonStop() {
        playerRunning(true);
        assertEquals("stop", ((Button) launch().findViewById(R.id.play)).getText().toString());
    }

    @Test
    public void savedThemeSetsTheBackground() {
        app.getSharedPreferences(MainActivity.PREFS_NAME3, Context.MODE_PRIVATE).edit().putString("themeMessage", "Light").commit();
        MainActivity light = launch();
        // "Light" gives 0xffe0e0e0 and "Color" gives 0xff8c9eff, and each launch reads the theme
        // key again.
        assertEquals(0xffe0e0e0, background(light));
        // The views take the saved theme too: dark text on the light background.
        assertTrue(Color.red(((TextView) light.findViewById(R.id.textViewRasa)).getCurrentTextColor()) < 0x80);
        app.getSharedPreferences(MainActivity.PREFS_NAME3, Context.MODE_PRIVATE).edit().putString("themeMessage", "Color").commit();
        assertEquals(0xff8c9eff, background(launch()));
    }

    @Test
    public void playOnWifiStartsPlayerAndLogsTheClick() {
        network(true, false);
        MainActivity activity = launch();
        Button play = activity.findViewById(R.id.play);
        play.performClick();
        // runOneTask runs only the first posted task, so the label is caught as "load" while
        // Player is not yet listed as running; once it is listed, idling turns the label to
        // "stop".
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("load", play.getText().toString());
        assertEquals(Player.class.getName(), startedService());
        // The click is logged under the tag "MainActivity" with the label the button had when it
        // was pressed.
        assertEquals("Button clicked: start", ShadowLog.getLogsForTag("MainActivity").get(0).msg);
        playerRunning(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("stop", play.getText().toString());
    }

    @Test
    public void playOnMobileDataStartsPlayerUnlessWifiOnly() {
        network(false, true);
        MainActivity activity = launch();
        // On mobile data alone the player is started, but the label stays "start" because the
        // faked service list never shows it running.
        assertEquals("start", click(activity));
        assertEquals(Player.class.getName(), startedService());

        // The wifi-only flag is read at click time: the same activity on the same network now
        // starts nothing and shows the no-internet toast.
        app.getSharedPreferences(MainActivity.PREFS_NAME2, Context.MODE_PRIVATE).edit().putString("wifiMessage", "checked").commit();
        assertEquals("start", click(activity));
        assertNull(startedService());
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playWithoutNetworkShowsTheToast() {
        network(false, false);
        // With no active network nothing starts and the toast shows.
        assertEquals("start", click(launch()));
        assertNull(startedService());
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playWhilePlayerRunsStopsIt() {
        playerRunning(true);
        Button play = launch().findViewById(R.id.play);
        // When Player is listed as running, a click stops it instead of starting anything; the
        // label only returns to "start" once the list is empty and the looper runs.
        play.performClick();
        assertEquals(Player.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(startedService());
        playerRunning(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("start", play.getText().toString());
    }
}
