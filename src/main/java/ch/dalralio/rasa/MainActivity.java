/*
 * The activity shows one button that starts or stops the Player service, and it sets the button
 * text, glow and a pulsing title animation from whether that service is running. Three preference
 * files hold the user's choices as strings: PREFS_NAME holds the skip flag for the notice dialog,
 * PREFS_NAME2 the Wi-Fi-only flag ("checked" or "NOT checked"), and PREFS_NAME3 the theme name
 * ("Dark", "Light" or "Color"). onCreate applies the saved theme, binds the views and builds the
 * animation set that changeButtonAndAnim uses. play and mAnimationSet are static so that
 * MyBroadcastReceiver can call changeButtonAndAnim without an activity instance, but they hold
 * nothing until onCreate has run. The options menu opens the settings and about dialogs.
 */
package ch.dalralio.rasa;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    /**
     * Static so changeButtonAndAnim can reach it; each onCreate replaces it with the newly
     * inflated button.
     */
    private static Button play;
    public CheckBox dontShowAgain;
    /**
     * Set again each time showSettingsDia runs, and read by that dialog's OK listener.
     */
    public static CheckBox onlyWifi;
    public RadioButton radio_btn;
    public RadioGroup radio_grp;
    private TextView textView, textViewBottom;
    /**
     * Fades the title from alpha 1.0 to 0.3 and back. Each start plays one 4000 ms pass (2000 ms
     * each way) that ends fully opaque.
     */
    private static AnimatorSet mAnimationSet;
    static Context ctx;
    /**
     * Shadow colour for the button; the shadow radius marks the state: 1 for start, 5 for load, 10
     * for stop.
     */
    private static Integer buttonColor = Color.parseColor("#00bfa5");
    private Typeface roboto, robotoLight;


    /**
     * Holds "skipMessage", the notice-dialog flag that onResume reads and writes.
     */
    public static final String PREFS_NAME = "MyPrefsFile1";
    /**
     * Holds "wifiMessage", read by the play click and by showSettingsDia.
     */
    public static final String PREFS_NAME2 = "MyPrefsFile2";
    /**
     * Holds "themeMessage", read in onCreate and showSettingsDia and written by the settings OK
     * button.
     */
    public static final String PREFS_NAME3 = "MyPrefsFile3";
    protected String TAG = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS exists only from API 21, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        super.onCreate(savedInstanceState);

        // A missing value defaults to "Dark". The theme is applied before setContentView so that
        // the inflated layout uses it.
        SharedPreferences settings3 = getSharedPreferences(PREFS_NAME3, MODE_PRIVATE);
        String savedThemeString = settings3.getString("themeMessage", "Dark");
        mySetTheme(savedThemeString);
        setContentView(R.layout.activity_main);
        play = findViewById(R.id.play);
        textView = findViewById(R.id.textViewRasa);
        textViewBottom = findViewById(R.id.textView1);
        roboto = Typeface.createFromAsset(getAssets(), "font/Roboto-Thin.ttf");
        robotoLight = Typeface.createFromAsset(getAssets(), "font/Roboto-Light.ttf");
        textView.setTypeface(roboto);
        textViewBottom.setTypeface(robotoLight);
        play.setTypeface(robotoLight);

        // Alpha falls from 1.0 to 0.3 over 2000 ms; hideAnim then brings it back over the same
        // time.
        ObjectAnimator showAnim = ObjectAnimator.ofFloat(textView, "alpha", 1.0f, 0.3f);
        showAnim.setDuration(2000);
        ObjectAnimator hideAnim = ObjectAnimator.ofFloat(textView, "alpha", 0.3f, 1.0f);
        hideAnim.setDuration(2000);

        mAnimationSet = new AnimatorSet();
        // Ordering hideAnim after showAnim makes one start of the set a full dim-then-restore
        // cycle.
        mAnimationSet.play(hideAnim).after(showAnim);
        mAnimationSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });
        // Matches the first button state to the real service state. For example, reopening the
        // activity during playback shows "stop" and starts the pulse.
        if (isMyServiceRunning()) {
            changeButtonAndAnim("stop");
        } else {
            changeButtonAndAnim("start");
        }
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocks repeated taps while this click is handled; the second runnable posted
                // below re-enables the button.
                play.setClickable(false);
                // This runs on the main thread, so both posted runnables run only after onClick
                // returns, in the order posted: "load" first, then the final state.
                final Handler mainHandler = new Handler(MainActivity.this.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        changeButtonAndAnim("load");
                    }
                });
                StringBuilder myBuffer = new StringBuilder();
                myBuffer.append("Button clicked: ");
                SharedPreferences settings2 = getSharedPreferences(PREFS_NAME2, MODE_PRIVATE);
                String savedWifiString = settings2.getString("wifiMessage", "NOT checked");
                // Running service: stop it. Network with Wi-Fi: start. Network without Wi-Fi: a
                // toast if Wi-Fi-only is "checked" or mobile data is not connected, otherwise
                // start over mobile. No network at all: cancel the pulse and show a toast. For
                // example, Wi-Fi-only checked while on mobile data gives the toast and no service.
                if (isMyServiceRunning()) {
                    changeButtonAndAnim("stop");
                    stopMusicService();
                } else if (isNetworkAvailable()) {
                    mAnimationSet.start();
                    if (isWifiAvailable()) {
                        myBuffer.append("start");
                        changeButtonAndAnim("start");
                        startMusicService();
                    } else if (savedWifiString.equals("checked") || !isG3Available()) {
                        myBuffer.append("no connection to stream");
                        Toast.makeText(getBaseContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();
                    } else {
                        myBuffer.append("start");
                        changeButtonAndAnim("start");
                        startMusicService();
                    }
                } else {
                    mAnimationSet.cancel();
                    myBuffer.append("no connection to stream");
                    Toast.makeText(getBaseContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();
                }
                Log.d("MainActivity", myBuffer.toString());
                // The final label comes from asking the system whether Player is running, not from
                // the branch taken above.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        play.setClickable(true);
                        if (isMyServiceRunning()) {
                            changeButtonAndAnim("stop");
                        } else {
                            changeButtonAndAnim("start");
                        }
                    }
                });

            }
        });

    }

    /**
     * Takes "start" (cancel the pulse, start label, faint glow), "stop" (stop label, strong glow,
     * start the pulse) or "load" (disable clicks, load label, medium glow). Any other string does
     * nothing. Any exception is swallowed, so a call made before onCreate has set play and
     * mAnimationSet has no effect.
     */
    public static void changeButtonAndAnim(String playOrStop) {
        try {
            switch (playOrStop) {
                case "start":
                    mAnimationSet.cancel();
                    play.setText(R.string.start);
                    play.setShadowLayer(1, 0, 0, buttonColor);
                    mAnimationSet.cancel();
                    break;
                case "stop":
                    play.setText(R.string.stop);
                    play.setShadowLayer(10, 0, 0, buttonColor);
                    mAnimationSet.start();
                    break;
                case "load":
                    play.setClickable(false);
                    play.setText(R.string.load);
                    play.setShadowLayer(5, 0, 0, buttonColor);
                    break;
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onResume() {
        // A "CENCEL_ACTION" intent stops Player instead of showing the notice dialog, once: later
        // resumes treat it as "NORMAL_ACTION". Any other action falls through to the dialog.
        Intent intent = getIntent();
        if (intent.getAction().equals("CENCEL_ACTION")) {
            Intent myServiceIntent = new Intent(getBaseContext(), Player.class);
            stopService(myServiceIntent);
            intent.setAction("NORMAL_ACTION");
        } else {
            // The dialog is built on every resume that is not a cancel, but it is shown only while
            // skipMessage is not "checked".
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            LayoutInflater adbInflater = LayoutInflater.from(this);
            View eulaLayout = adbInflater.inflate(R.layout.checkbox, null);
            // Both button listeners read this checkbox, so it must be bound before the dialog can
            // be answered.
            dontShowAgain = eulaLayout.findViewById(R.id.skip);
            alert.setView(eulaLayout);
            alert.setTitle(R.string.alert_dia_title);
            alert.setMessage(R.string.alert_dialog);

            // OK and Cancel store the same value. Closing the dialog either way with the box
            // ticked stops it from appearing again.
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String checkBoxResult = dontShowAgain.isChecked() ? "checked" : "NOT checked";
                    SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("skipMessage", checkBoxResult);
                    // commit writes synchronously, so the flag is on disk before the next resume
                    // reads it.
                    editor.commit();
                }
            });

            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String checkBoxResult = dontShowAgain.isChecked() ? "checked" : "NOT checked";
                    SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("skipMessage", checkBoxResult);
                    editor.commit();
                }
            });

            // With nothing stored, the default "NOT checked" makes the dialog appear on first
            // launch.
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            String skipMessage = settings.getString("skipMessage", "NOT checked");
            if (!skipMessage.equals("checked")) {
                alert.show();
            }
        }
        super.onResume();
    }

    /**
     * Opens the settings dialog with its controls set from the stored values; a stored theme name
     * other than the three known ones leaves no radio button checked. Saving does not recreate the
     * activity, so a new theme is applied from storage only at the next onCreate.
     */
    public void showSettingsDia() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        LayoutInflater adbInflater = LayoutInflater.from(this);
        final View eulaLayout = adbInflater.inflate(R.layout.wifi_checkbox, null);
        onlyWifi = eulaLayout.findViewById(R.id.wifi);
        alert.setView(eulaLayout);
        alert.setTitle("Settings");
        radio_grp = eulaLayout.findViewById(R.id.radio_theme_grp);

        SharedPreferences settings = getSharedPreferences(PREFS_NAME3, MODE_PRIVATE);
        String savedThemeString = settings.getString("themeMessage", "Dark");
        if (savedThemeString.equals("Dark")) {
            radio_btn = eulaLayout.findViewById(R.id.radio_theme1);
            radio_btn.setChecked(true);
        }
        if (savedThemeString.equals("Light")) {
            radio_btn = eulaLayout.findViewById(R.id.radio_theme2);
            radio_btn.setChecked(true);
        }
        if (savedThemeString.equals("Color")) {
            radio_btn = eulaLayout.findViewById(R.id.radio_theme3);
            radio_btn.setChecked(true);
        }

        SharedPreferences settings2 = getSharedPreferences(PREFS_NAME2, MODE_PRIVATE);
        String onlyWifiString = settings2.getString("wifiMessage", "NOT checked");
        // Any stored value other than exactly "checked" leaves the box unticked.
        if (!onlyWifiString.equals("checked")) {
            onlyWifi.setChecked(false);
        } else {
            onlyWifi.setChecked(true);
        }

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The Wi-Fi flag is saved before the try block, so it stays saved even if saving
                // the theme fails.
                String checkBoxResult2 = onlyWifi.isChecked() ? "checked" : "NOT checked";
                SharedPreferences settings2 = getSharedPreferences(PREFS_NAME2, MODE_PRIVATE);
                SharedPreferences.Editor editor2 = settings2.edit();
                editor2.putString("wifiMessage", checkBoxResult2);
                editor2.commit();
                try {
                    // With no button checked this id is -1, findViewById returns null, and getText
                    // throws. The catch then skips saving the theme and keeps the old one.
                    int selectedId = radio_grp.getCheckedRadioButtonId();
                    radio_btn = eulaLayout.findViewById(selectedId);
                    // The theme is picked from the button's label. For example, a label reading
                    // "Light" stores "Light", and any label other than the three names stores
                    // "Dark".
                    String checkBoxResult3 = "Dark";
                    checkBoxResult3 = radio_btn.getText().equals("Dark") ? "Dark" : checkBoxResult3;
                    checkBoxResult3 = radio_btn.getText().equals("Light") ? "Light" : checkBoxResult3;
                    checkBoxResult3 = radio_btn.getText().equals("Color") ? "Color" : checkBoxResult3;
                    SharedPreferences settings3 = getSharedPreferences(PREFS_NAME3, MODE_PRIVATE);
                    SharedPreferences.Editor editor3 = settings3.edit();
                    editor3.putString("themeMessage", checkBoxResult3);
                    editor3.commit();
                } catch (Exception e) {
                }
            }
        });

        alert.setNegativeButton(R.string.cencel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alert.show();

    }

    public void showAboutDia() {
        AlertDialog.Builder alert = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.MyDialog));
        LayoutInflater adbInflater = LayoutInflater.from(this);
        View eulaLayout = adbInflater.inflate(R.layout.about_box, null);
        TextView about = eulaLayout.findViewById(R.id.about);
        // Without LinkMovementMethod, links in the about text would be shown but could not be
        // tapped.
        about.setMovementMethod(LinkMovementMethod.getInstance());
        alert.setView(eulaLayout);
        alert.setTitle(R.string.about_title);
        alert.setIcon(R.mipmap.ic_launcher);
        alert.setInverseBackgroundForced(true);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alert.show();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Logs which item was chosen. Items other than about and settings only reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        StringBuilder myBuffer = new StringBuilder();
        myBuffer.append("Menu Option clicked: ");
        int id = item.getItemId();
        if (id == R.id.action_about) {
            myBuffer.append("about");
            showAboutDia();
        } else if (id == R.id.action_settings) {
            myBuffer.append("settings");
            showSettingsDia();
        }
        Log.d("MainActivity", myBuffer.toString());
        return super.onOptionsItemSelected(item);
    }

    /**
     * Scans the system's running-service list for Player's class name, so the answer reflects the
     * service itself rather than a flag kept here. Integer.MAX_VALUE removes the cap on how many
     * entries are returned.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(
                Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service
                : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (Player.class.getName().equals(
                    service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each known name sets a style and a window background; an unknown name changes nothing.
     */
    private void mySetTheme(String myColor) {
        if (myColor.equals("Dark")) {
            setTheme(R.style.DarkTheme);
            getWindow().getDecorView().setBackgroundColor(Color.parseColor("#212121"));
        }
        if (myColor.equals("Light")) {
            setTheme(R.style.LightTheme);
            getWindow().getDecorView().setBackgroundColor(Color.parseColor("#e0e0e0"));
        }
        if (myColor.equals("Color")) {
            setTheme(R.style.AppTheme);
            getWindow().getDecorView().setBackgroundColor(Color.parseColor("#8c9eff"));
        }
    }

    /**
     * Applies the theme named by the clicked button's label at once, without saving it.
     */
    public void onRadioButtonClicked(View view) {
        // Get the checked radio button
        radio_btn = (RadioButton) view;
        String selectedTheme = radio_btn.getText().toString();
        mySetTheme(selectedTheme);
    }

    public void stopMusicService() {
        Intent myServiceIntent = new Intent(getBaseContext(), Player.class);
        stopService(myServiceIntent);
    }

    /**
     * From Android O a background-capable start needs startForegroundService, and Player calls
     * startForeground in its onCreate on those versions.
     */
    public void startMusicService() {
        Intent myServiceIntent = new Intent(getBaseContext(), Player.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(myServiceIntent);
        } else {
            startService(myServiceIntent);
        }
    }

    /**
     * True only when some network is both active and connected, whatever its type.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Checks the Wi-Fi network alone, so an active mobile link still returns false.
     */
    private boolean isWifiAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Checks the mobile network alone; it decides whether playback may fall back to mobile data.
     */
    private boolean isG3Available() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return (networkInfo != null && networkInfo.isConnected());
    }
}
