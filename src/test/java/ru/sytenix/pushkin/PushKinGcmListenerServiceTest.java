/*
 * Tests, under Robolectric, that a pushed message becomes a notification shaped by the default
 * shared preferences. Each test writes preferences through settings(), then calls push(), which
 * starts the listener service with a RECEIVE intent whose "message" extra carries the JSON, and
 * reads back what was posted under id 0. Preferences written earlier in a test stay in place for
 * later pushes in that test.
 */
package ru.sytenix.pushkin;

import static android.app.Notification.EXTRA_TEXT;
import static android.app.Notification.EXTRA_TITLE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushKinGcmListenerServiceTest {

    private static final String CABINET = "https://notify-portal.example/cabinet/?code=";
    private static final String LINK = "https://example.org/a";
    private static final String NO_LINK = "{\"title\": \"T\", \"link\": \"\"}";

    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager posted =
            shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * Starts an edit with "notif" already true, without which nothing is posted; callers chain
     * more values and must commit.
     */
    private SharedPreferences.Editor settings() {
        return PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("notif", true);
    }

    private Notification push(String message) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message);
        Robolectric.buildService(PushKinGcmListenerService.class, intent).create().startCommand(0, 1);
        // Returns null when nothing was posted; settingsRuleTheNotification ignores the result in
        // that case.
        return posted.getNotification(0);
    }

    private static String text(Notification notification, String key) {
        return notification.extras.getString(key);
    }

    @Test
    public void pushBecomesNotificationThatOpensItsLink() {
        settings().commit();
        Notification first = push("{\"title\": \"News\", \"link\": \"" + LINK + "\"}");
        assertEquals("News", text(first, EXTRA_TITLE));
        assertEquals(LINK, text(first, EXTRA_TEXT));
        assertTrue((first.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent opens = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, opens.getAction());
        assertEquals(Uri.parse(LINK), opens.getData());

        assertEquals("T", text(push(NO_LINK), EXTRA_TITLE));
        // Two pushes leave one notification, so each push replaces the previous one under id 0.
        assertEquals(1, posted.size());
    }

    @Test
    public void pushWithoutLinkPointsAtCabinet() {
        settings().putBoolean(Preferences.SENT_TOKEN_TO_SERVER, true).putString("id", "a b&c").commit();
        // The stored id is percent-encoded into the link: the space becomes %20 and the ampersand
        // %26.
        assertEquals(CABINET + "a%20b%26c", text(push(NO_LINK), EXTRA_TEXT));

        // With the token flag false, the stored id "a b&c" is still present but ignored, and the
        // link ends in a fixed code.
        settings().putBoolean(Preferences.SENT_TOKEN_TO_SERVER, false).commit();
        assertEquals(CABINET + "XXX-YYYY", text(push(NO_LINK), EXTRA_TEXT));

        // A missing message still posts, with an empty title and the same fallback link.
        Notification broken = push(null);
        assertEquals("", text(broken, EXTRA_TITLE));
        assertEquals(CABINET + "XXX-YYYY", text(broken, EXTRA_TEXT));
    }

    @Test
    public void settingsRuleTheNotification() {
        // With "notif" never set, nothing is posted.
        push(NO_LINK);
        assertEquals(0, posted.size());

        settings().putBoolean("sound", true).putString("ringt", "content://ring/1").putBoolean("vibr", true).commit();
        Notification loud = push(NO_LINK);
        assertEquals(Uri.parse("content://ring/1"), loud.sound);
        assertArrayEquals(new long[]{1000, 1000}, loud.vibrate);
        settings().remove("ringt").commit();
        // Removing only the ringtone keeps sound on, so the system default notification sound is
        // used.
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, push(NO_LINK).sound);

        settings().putBoolean("sound", false).putBoolean("vibr", false).commit();
        Notification quiet = push(NO_LINK);
        // With both switches off, the sound is an empty Uri and no vibration pattern is set.
        assertEquals(Uri.parse(""), quiet.sound);
        assertNull(quiet.vibrate);
    }
}
