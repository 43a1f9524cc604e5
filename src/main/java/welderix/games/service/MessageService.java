/*
 * Turns each incoming Firebase data message into a stored JSON string, a system notification, a
 * toast and a short sound. onMessageReceived copies the message data into the static _pushData,
 * which GetPushData returns later; it stays empty until the first message whose data converts. It
 * then builds the notification from the two body and title keys and, through a main-looper
 * Handler, shows the toast and plays a bundled raw sound, or the default notification sound if
 * none is found. onNewToken only logs and passes the token on; it is not stored.
 */
package welderix.games.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

public class MessageService extends FirebaseMessagingService {

    /**
     * Post-incremented per message, so the first notification gets id 100 and each later one is
     * added beside earlier ones instead of replacing them; static, so a recreated service goes on.
     */
    static int notificationId = 100;

    @Override
    public void onNewToken(String token) {
        System.out.println("taro java: Refreshed token");

        super.onNewToken(token);

    }

    public static String _pushData = "";

    /**
     * Returns the JSON of the most recent data message, or the empty string if no conversion has
     * succeeded yet.
     */
    public static String GetPushData (){

        return _pushData;
    }


    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);



        Map<String,String > map = remoteMessage.getData();

        // A null map skips everything, so no data is stored and no notification, toast or sound
        // follows.
        if(map != null ) {

            try {
                // Every value in the data map is a string, so a map {title=Hi} serializes to
                // {"title":"Hi"}.
                JSONObject json = new JSONObject(map);


                String jsonStr = json.toString();

                synchronized (_pushData){
                    _pushData = jsonStr;

                }

            } catch (Exception e) {
                // On failure _pushData keeps the previous message's JSON, and the notification
                // below is still posted.
                System.out.println("taro java failed to convert to json");
            }


            Resources r = getResources();
            // Map.get returns null for a missing key, which leaves the title and text of the
            // notification empty.
            String msgBody = map.get("pinpoint.notification.body");
            String msgTitle = map.get("pinpoint.notification.title");

            // fall back to the icon of the sister app package
            int iconId = r.getIdentifier("app_icon", "drawable", getPackageName());
            if(iconId == 0 ) {
                System.out.println("taro java: icon is null 0");

                iconId = r.getIdentifier("app_icon", "drawable", "games.welderix.mergesushi");

                if(iconId == 0 ) {
                    System.out.println("taro java: icon is null 1");
                }

            }

            final NotificationManager mgrNotification = (NotificationManager) this
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            // CLEAR_TOP with SINGLE_TOP reuses a running instance of the activity, delivering the
            // intent to it instead of stacking a new copy.
            Intent rawIntent = new Intent(MessageService.this, MessagingUnityPlayerActivity.class);
            rawIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(
                    MessageService.this, 0, rawIntent, 0);

            Notification.Builder builder = new Notification.Builder(this);

            builder.setAutoCancel(false);
            builder.setTicker(msgTitle);
            builder.setContentTitle(msgTitle);
            builder.setContentText(msgBody);
            builder.setSmallIcon(iconId);
            builder.setContentIntent(contentIntent);
            builder.setOngoing(false);
            builder.setNumber(1);
            Notification notification = builder.build();

            // Each message uses a new id, so notifications accumulate in the shade rather than
            // overwriting one another.
            mgrNotification.notify(notificationId++, notification);


            // Firebase calls onMessageReceived off the main thread, and a Toast needs a thread
            // with a Looper, so the UI work is posted to the main looper.
            Handler handler = new Handler(Looper.getMainLooper());

            // The type is given inside the name ("raw/coin") with a null type argument; the lookup
            // returns 0 when this package has no such resource, which picks the ringtone branch
            // below.
            final int sound = r.getIdentifier("raw/coin",null, getPackageName());


                                    // show a toast and play a sound on the main thread
                                    handler.post(new Runnable() {
                                        public void run() {
                                            try {
                                                Context context = getApplicationContext();
                                                // With title "Hi" and body "Gift" the toast shows
                                                // them on two lines, "Hi" then "Gift".
                                                CharSequence text = msgTitle + "\n" + msgBody;
                                                int duration = Toast.LENGTH_LONG;
                                                Toast toast = Toast.makeText(context, text, duration);
                                                toast.show();
                                            }catch (Exception ex) {

                                                ex.printStackTrace();
                                            }

                                            try {
                                                System.out.println("taro start playing sound...");

                                                if(sound != 0) {
                                                    System.out.println("taro playing coin");
                                                    final MediaPlayer mp = MediaPlayer.create(MessageService.this, sound);

                                                    // The player is released only when playback
                                                    // finishes; this lambda's mp parameter hides the
                                                    // outer mp but refers to the same player.
                                                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                                        public void onCompletion(MediaPlayer mp) {
                                                            mp.release();
                                                            System.out.println("taro playing coin done");
                                                        }
                                                    });
                                                    mp.start();
                                                } else {
                                                    System.out.println("taro sound is null");
                                                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                                                    System.out.println("taro: " + notification.toString() );
                                                    // This local r hides the Resources r above; it is
                                                    // the ringtone for the device's default notification
                                                    // sound.
                                                    Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                                                    r.play();
                                                }

                                            }catch (Exception ex) {

                                                ex.printStackTrace();
                                            }
                                        }
                                    });



        }


    }

}
