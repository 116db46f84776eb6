/*
 * Robolectric tests of the Player foreground service. They cover the notification posted on
 * create, preparing and playing the stream, audio focus and unplugged headphones, the end of the
 * stream, errors, the release on destroy, and the notification buttons. Player.mp is a static
 * field shared by the service and the tests, so the Before step gives each test a fresh
 * MediaPlayer. It also registers media info for the stream's data source. Each test drives the
 * service through a ServiceController, then reads the player's shadow state, Player.trkInfo and
 * the shadows' records.
 */
package ch.dalralio.rasa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** The Player service, its notification and MyBroadcastReceiver. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this manager records focus requests and abandoned focus listeners, which the
     * tests check.
     */
    private final AudioManager audio = app.getSystemService(AudioManager.class);

    @Before
    public void reachableStream() {
        // The stream server can't be reached from here: Robolectric's media player plays its part.
        Player.mp = new MediaPlayer();
        // The shadow player gets a 60000 ms duration and zero preparation delay for the stream's
        // data source, so preparing succeeds as soon as the looper runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("https://audio.example/live-128.mp3")),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void createPostsTheNotificationAndStartPlaysTheStream() {
        ServiceController<Player> controller = Robolectric.buildService(Player.class).create();
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        // The service goes foreground at create, before any start command, with the actions play,
        // pause and close in that order.
        assertEquals(152, shadowOf(controller.get()).getLastForegroundNotificationId());
        assertEquals("ch.dalralio.rasa_2", notification.getChannelId());
        assertEquals("Radio Rasa", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.noti_txt), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_stat_1279909, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        assertEquals(3, notification.actions.length);
        assertEquals("play", notification.actions[0].title.toString());
        assertEquals("pause", notification.actions[1].title.toString());
        assertEquals(app.getString(R.string.close_app_noti), notification.actions[2].title.toString());
        // Tapping the notification body opens MainActivity with the action "NORMAL_ACTION".
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("NORMAL_ACTION", tap.getAction());
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        // The stream is prepared in the background: the start returns at once.
        controller.get().onStartCommand(null, 0, 1);
        // Preparing is asynchronous: the player is PREPARING right after the start, and it only
        // plays and sets trkInfo to noti_play once the looper runs the prepared callback.
        assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(Player.mp).getState());
        idle();
        assertTrue(Player.mp.isPlaying());
        assertEquals(app.getString(R.string.noti_play), Player.trkInfo);
    }

    @Test
    public void createRemovesTheOldChannel() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // A channel under the id without the "_2" suffix is created first, to show that create
        // deletes it and makes the suffixed one.
        manager.createNotificationChannel(
                new NotificationChannel("ch.dalralio.rasa", "Radio Rasa", NotificationManager.IMPORTANCE_DEFAULT));
        Robolectric.buildService(Player.class).create();
        assertNull(manager.getNotificationChannel("ch.dalralio.rasa"));
        assertNotNull(manager.getNotificationChannel("ch.dalralio.rasa_2"));
    }

    @Test
    public void focusLossPausesGainResumesAndDestroyReleasesAll() {
        ServiceController<Player> controller = Robolectric.buildService(Player.class).create().startCommand(0, 1);
        // The listener from the last focus request is the service's own; a transient loss pauses
        // the same player and a gain resumes it.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(Player.mp.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(Player.mp.isPlaying());

        // Destroy resets the player to IDLE, abandons focus with the service as listener,
        // unregisters the noisy-audio receiver and sets trkInfo to noti_stop.
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(Player.mp).getState());
        assertSame(controller.get(), shadowOf(audio).getLastAbandonedAudioFocusListener());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)).isEmpty());
        assertEquals(app.getString(R.string.noti_stop), Player.trkInfo);
    }

    @Test
    public void destroyBeforeTheStreamIsPreparedStillGivesFocusBack() {
        ServiceController<Player> controller = Robolectric.buildService(Player.class).create();
        // Focus is abandoned even when the service is destroyed right after create, with no start
        // command and no prepared stream.
        controller.destroy();
        assertSame(controller.get(), shadowOf(audio).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void theStreamsEndStopsAndResetsThePlayer() {
        Robolectric.buildService(Player.class).create().startCommand(0, 1);
        // Two minutes passes the registered 60000 ms duration, so the completion callback fires
        // and leaves the player IDLE with noti_stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(Player.mp).getState());
        assertEquals(app.getString(R.string.noti_stop), Player.trkInfo);
    }

    @Test
    public void anErrorIsDescribedAndLogged() {
        Robolectric.buildService(Player.class).create().startCommand(0, 1);
        // The expected text joins a description of the first code (100 gives "Server Died"), that
        // code in parentheses, and the second code as passed.
        shadowOf(Player.mp).invokeErrorListener(100, -1004);
        assertEquals("Media Player Error: Server Died (100) -1004", ShadowLog.getLogsForTag("Player").get(0).msg);
    }

    @Test
    public void notificationButtonsAndUnpluggedHeadphonesControlThePlayer() {
        // changeButtonAndAnim is static and sets the label on the launched activity's button; the
        // label is set to "stop" first so that the close action's reset to "start" can be seen.
        Button play = MainActivityTest.launch().findViewById(R.id.play);
        ServiceController<Player> controller = Robolectric.buildService(Player.class).create().startCommand(0, 1);
        Notification.Action[] buttons = shadowOf(controller.get()).getLastForegroundNotification().actions;
        MainActivity.changeButtonAndAnim("stop");

        // By index, action 1 pauses, action 0 plays, and action 2 stops the service and resets the
        // button.
        send(buttons[1]);
        assertFalse(Player.mp.isPlaying());
        send(buttons[0]);
        assertTrue(Player.mp.isPlaying());
        // The noisy broadcast reaches the receiver that the service registered, and it pauses
        // playback once the looper runs.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertFalse(Player.mp.isPlaying());
        send(buttons[2]);
        assertEquals("start", play.getText().toString());
        assertEquals(Player.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * PendingIntent.send throws a checked CanceledException, which is wrapped so the test fails
     * with the cause; idling then runs the receiver the intent reaches.
     */
    private static void send(Notification.Action button) {
        try {
            button.actionIntent.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        idle();
    }
}
