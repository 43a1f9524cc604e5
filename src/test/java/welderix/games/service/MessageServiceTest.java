/*
 * Tests that a push message posts a notification, shows a toast, plays the coin sound and keeps
 * its data as JSON, and that a new token is logged. Each test builds the service through
 * Robolectric and feeds it a RemoteMessage made from a Bundle with a title key and a body key. It
 * then reads back what the service posted through the shadows. The static notification counter is
 * shared by every service instance, so each test resets it first to make the expected ids fixed.
 */
package welderix.games.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest {

    private MessageService service;
    /**
     * A fresh list for each test, because JUnit builds a new test instance per test method; it
     * collects every MediaPlayer created during the test.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        service = Robolectric.buildService(MessageService.class).create().get();
        // The counter is static, so it would carry over from earlier tests; starting it at 100
        // makes the first push post id 100.
        MessageService.notificationId = 100;
        // Robolectric's shadow player needs media info before a source can be loaded; this gives
        // every source a 250 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
        // Records each player the service creates so a test can check its source and state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private void push(String title, String body) {
        Bundle bundle = new Bundle();
        bundle.putString("pinpoint.notification.title", title);
        bundle.putString("pinpoint.notification.body", body);
        service.onMessageReceived(new RemoteMessage(bundle));
    }

    private Notification posted(int id) {
        return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(id);
    }

    @Test
    public void pushPostsNotificationThatOpensTheGame() {
        push("Race ready", "Your car is built");
        push("Second", "Another");
        // A new instance stands in for a restart; because the counter is static, the third push
        // still gets 102 instead of restarting at 100.
        service = Robolectric.buildService(MessageService.class).create().get();
        push("Third", "After a restart");

        Notification first = posted(100);
        assertEquals("Race ready", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your car is built", first.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("app_icon",
                service.getResources().getResourceEntryName(first.getSmallIcon().getResId()));
        assertEquals(MessagingUnityPlayerActivity.class.getName(),
                shadowOf(first.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Second", posted(101).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Third", posted(102).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void pushShowsToastAndPlaysCoin() {
        push("Race ready", "Your car is built");
        // Runs work posted to the main thread, where the toast and the sound take effect, before
        // the assertions read them.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Race ready\nYour car is built", ShadowToast.getTextOfLatestToast());
        assertEquals(1, players.size());
        ShadowMediaPlayer player = shadowOf(players.get(0));
        assertEquals("coin", service.getResources().getResourceEntryName(player.getSourceResId()));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    @Test
    public void pushDataIsKeptAsJson() throws Exception {
        push("Race ready", "Your car is built");

        JSONObject data = new JSONObject(MessageService.GetPushData());
        // Exactly two entries means only the pushed keys end up in the stored data.
        assertEquals(2, data.length());
        assertEquals("Race ready", data.getString("pinpoint.notification.title"));
        assertEquals("Your car is built", data.getString("pinpoint.notification.body"));
    }

    @Test
    public void newTokenIsLogged() {
        // Standard output is swapped for a buffer and restored in finally, so a failing call
        // cannot leave later output redirected.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            service.onNewToken("token-1");
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("taro java: Refreshed token"));
    }
}
