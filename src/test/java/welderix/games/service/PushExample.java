/*
 * Replays a file of push payloads through the real service under Robolectric and prints, for each
 * push, the notification, toast, sounds and stored push data. The token property is optional,
 * while the pushes property must name a readable file.
 */
package welderix.games.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Does the phone's part: Android starts the service, Firebase hands it a token (-Dtoken) and each
 * push of the file named by -Dpushes (one JSON object of string data a line), and this prints what
 * the phone then shows and what the game reads.
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {

    @Test
    public void run() throws Exception {
        MessageService service = Robolectric.buildService(MessageService.class).create().get();
        Resources res = service.getResources();
        NotificationManager mgr = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        List<MediaPlayer> players = new ArrayList<>();
        // Lets the shadow player load any sound source with a 250 ms duration and no delay, and
        // records each player the service creates.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        if (System.getProperty("token") != null) {
            service.onNewToken(System.getProperty("token"));
        }
        for (String line : Files.readAllLines(Paths.get(System.getProperty("pushes")))) {
            // Blank lines are skipped, so a trailing newline or spacing in the file does not fail
            // JSON parsing.
            if (line.trim().isEmpty()) {
                continue;
            }
            JSONObject data = new JSONObject(line);
            Bundle bundle = new Bundle();
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Every value is stored as a string, matching how push data reaches the service.
                bundle.putString(key, data.getString(key));
            }
            // Cleared before each push so only the sounds started by this push are printed.
            players.clear();
            service.onMessageReceived(new RemoteMessage(bundle));
            // Lets main-thread work such as the toast and sound run before their results are read.
            shadowOf(Looper.getMainLooper()).idle();

            // The counter has already moved past the id just used: if it reads 5 after the push,
            // the notification shown is id 4.
            int id = MessageService.notificationId - 1;
            Notification n = shadowOf(mgr).getNotification(id);
            System.out.println("notification " + id + ": " + n.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getString(Notification.EXTRA_TEXT)
                    + " (icon " + res.getResourceEntryName(n.getSmallIcon().getResId()) + ", opens "
                    + shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName() + ")");
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            for (MediaPlayer player : players) {
                System.out.println("sound: " + res.getResourceEntryName(shadowOf(player).getSourceResId())
                        + " " + shadowOf(player).getState());
            }
            System.out.println("game reads: " + MessageService.GetPushData());
        }
    }
}
