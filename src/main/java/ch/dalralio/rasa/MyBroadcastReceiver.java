/*
 * Routes the notification's play, pause and close actions and the noisy-audio event to Player's
 * static player and MainActivity's button. Pause and replay change playback only. Stop also resets
 * the button and stops the service.
 */
package ch.dalralio.rasa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

public class MyBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            // Audio output is about to become noisy (e.g. headphones unplugged).
            Player.doPause("pause");
        }
        if (intent.getAction().equals("PAUSE_ACTION")) {
            Player.doPause("pause");
        } else if (intent.getAction().equals("STOP_ACTION")) {
            // The static call resets the button without needing a running activity.
            MainActivity.changeButtonAndAnim("start");
            Intent myServiceIntent2 = new Intent(context, Player.class);
            context.stopService(myServiceIntent2);


        } else if (intent.getAction().equals("REPLAY_ACTION")) {
            Player.doPause("play");
        }
    }
}
