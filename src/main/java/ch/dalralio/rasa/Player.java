/*
 * Streams one fixed audio address through a single static MediaPlayer, which doPause and
 * MyBroadcastReceiver also drive. onCreate posts a foreground media notification on Android O and
 * later, then resets the player, sets its source and listeners, and requests audio focus.
 * onStartCommand starts preparation, and onPrepared starts playback and registers the noisy-audio
 * receiver. onDestroy stops and resets the player, drops the receiver and gives up focus.
 * setDataSource in onCreate must come before prepareAsync in onStartCommand, and trkInfo carries a
 * status string into the next notification that is built.
 */
package ch.dalralio.rasa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.media.app.NotificationCompat;

import java.io.IOException;
import java.util.List;

public class Player extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener, AudioManager.OnAudioFocusChangeListener {
    private boolean isPlaying = false;
    /**
     * Created once when the class loads and shared by every service instance; the reset in
     * onCreate returns it to idle so that a new source can be set.
     */
    public static MediaPlayer mp = new MediaPlayer();
    private Uri myUri = Uri.parse("https://audio.example/live-128.mp3");
    private AudioManager mAudioManager;
    /**
     * Static status text, null until the first onPrepared, onCompletion or onDestroy; onCreate
     * reads whatever value the last run left.
     */
    public static String trkInfo;
    protected String TAG = getClass().getSimpleName();
    /**
     * Registered at runtime only for ACTION_AUDIO_BECOMING_NOISY; the notification actions reach
     * the class through explicit broadcast intents instead.
     */
    private MyBroadcastReceiver myBroadcastReceiver = new MyBroadcastReceiver();
    private IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

    @Override
    public IBinder onBind(Intent arg0) {
        // The service is only started, never bound, so no binder is offered.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // On Android O and later a service started with startForegroundService must call
        // startForeground, which needs a channel; older versions skip the notification and the
        // service stays in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent main_intent = new Intent(this, MainActivity.class);
            main_intent.setAction("NORMAL_ACTION");
            // NORMAL_ACTION makes MainActivity's onResume show the notice dialog rather than stop
            // the service.
            PendingIntent pending_main_intent = PendingIntent.getActivity(this, 0, main_intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent stop_service = new Intent(this, MyBroadcastReceiver.class);
            stop_service.setAction("STOP_ACTION");
            Intent pause_service = new Intent(this, MyBroadcastReceiver.class);
            pause_service.setAction("PAUSE_ACTION");
            Intent replay_service = new Intent(this, MyBroadcastReceiver.class);
            replay_service.setAction("REPLAY_ACTION");

            // All three share request code 0 but carry different actions, so they remain separate
            // PendingIntents.
            PendingIntent stop_intent = PendingIntent.getBroadcast(this, 0, stop_service, 0);
            PendingIntent pause_intent = PendingIntent.getBroadcast(this, 0, pause_service, 0);
            PendingIntent replay_intent = PendingIntent.getBroadcast(this, 0, replay_service, 0);

            Bitmap picture = BitmapFactory.decodeResource(getResources(), R.drawable.ic_2_min);


            // Any existing channel with id "ch.dalralio.rasa" is deleted before this one is
            // created. A null sound keeps the channel silent.
            String CHANNEL_ID = "ch.dalralio.rasa_2";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Radio Rasa", importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setSound(null, null);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            List<NotificationChannel> channels = notificationManager.getNotificationChannels();
            int i = 0;
            while (i < channels.size()) {
                if (channels.get(i).getId().equals("ch.dalralio.rasa")) {
                    notificationManager.deleteNotificationChannel("ch.dalralio.rasa");
                }
                i++;
            }
            notificationManager.createNotificationChannel(channel);

            // The compact MediaStyle view shows actions 0, 1 and 2, which are play, pause and
            // close in the order they are added below.
            Notification n = new androidx.core.app.NotificationCompat.Builder(this, CHANNEL_ID)
                    .setOngoing(true)
                    .setPriority(5)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setSmallIcon(R.drawable.ic_stat_1279909)
                    .setLargeIcon(picture)
                    .setContentTitle("Radio Rasa")
                    .setContentText(getString(R.string.noti_txt))
                    .setContentInfo(trkInfo)
                    .setContentIntent(pending_main_intent)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setStyle(new NotificationCompat.MediaStyle().setShowActionsInCompactView(0, 1, 2))
                    .setAutoCancel(false)
                    .setColor(Color.rgb(0, 0, 0))
                    .setColorized(true)
                    .addAction(R.mipmap.icon_play_white, "play", replay_intent)
                    .addAction(R.mipmap.icon_pause_white, "pause", pause_intent)
                    .addAction(R.mipmap.icon_close_white, getString(R.string.close_app_noti), stop_intent)
                    .build();
            // startForeground needs a non-zero notification id.
            startForeground(152, n);
        }


        mp.reset();
        try {
            // If this fails, the player stays idle and the later prepareAsync throws
            // IllegalStateException, which onStartCommand catches.
            mp.setDataSource(this, myUri);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable e) {
        }
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnBufferingUpdateListener(this);
        mp.setOnErrorListener(this);
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Focus changes from here on arrive in onAudioFocusChange.
        mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // The stream is prepared in the background; onPrepared starts it and onError reports a
            // failure. isPlaying is set whatever the outcome. START_STICKY lets the system restart
            // the service; the intent is not read, so a null intent on restart is harmless.
            mp.prepareAsync();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        isPlaying = true;
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        mp.stop();
        mp.reset();
        isPlaying = false;
        // The next notification built in onCreate will show this stopped text.
        trkInfo = getString(R.string.noti_stop);
        try {
            // Only onPrepared registers it: a stream that never got prepared has none to drop.
            unregisterReceiver(myBroadcastReceiver);
        } catch (IllegalArgumentException e) {
        }
        mAudioManager.abandonAudioFocus(this);
    }


    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus gains are positive and losses negative. For example, a transient loss such as an
        // incoming call (-2) pauses playback, and a later gain (1) resumes it.
        if (focusChange > 0) {
            mp.start();
            isPlaying = true;
        } else {
            mp.pause();
            isPlaying = false;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Returns the player to idle when the stream ends; the service itself keeps running.
        mediaPlayer.stop();
        mediaPlayer.reset();
        isPlaying = false;
        trkInfo = getString(R.string.noti_stop);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        StringBuilder myBuffer = new StringBuilder();
        myBuffer.append("Media Player Error: ");
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                myBuffer.append("Not Valid for Progressive Playback");
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                myBuffer.append("Server Died");
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                myBuffer.append("Unknown");
                break;
            default:
                myBuffer.append(" Non standard (").append(what).append(")");
                break;
        }
        myBuffer.append(" (" + what + ") ").append(extra);
        Log.e(TAG, myBuffer.toString());
        return true;
    }


    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Logs only; buffering progress does not change playback.
        Log.d(TAG, "PlayerService onBufferingUpdate : " + percent + "%");
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        player.start();
        isPlaying = true;
        trkInfo = getString(R.string.noti_play);
        // Registered only once playback has begun, so unplugging headphones pauses only a stream
        // that is already playing.
        registerReceiver(myBroadcastReceiver, intentFilter);
    }

    /**
     * "pause" pauses and "play" resumes the shared player; any other string is ignored. It acts on
     * the static player whether or not a service instance exists.
     */
    public static void doPause(String do_it) {
        if (do_it.equals("pause")) {
            mp.pause();
        } else if (do_it.equals("play")) {
            mp.start();
        }

    }

}
