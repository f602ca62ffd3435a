/*
 * Feeds messages straight into the app's messaging service and reads what was posted from
 * Robolectric's shadow NotificationManager. A message with a title, a body or both posts one
 * notification on the "news" channel, and tapping it opens MainActivity. A later message replaces
 * the earlier one, so exactly one notification is ever posted. A message with neither posts
 * nothing.
 */
package jp.renronex.larappneo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import jp.renronex.larappneo.service.MyFirebaseMessagingService;
import jp.renronex.larappneo.view.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    /**
     * JUnit builds a new test instance for each test, so every test gets its own service and
     * shadow.
     */
    private final MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
    private final NotificationManager manager =
            (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(manager);

    @Test
    public void messagePostsANotificationThatOpensTheAppAndTheNextReplacesIt() {
        service.onMessageReceived(new RemoteMessage("秋アニメ情報", "今期のアニメを更新しました"));
        Notification first = only();
        assertEquals("秋アニメ情報", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("今期のアニメを更新しました", first.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("news", first.getChannelId());
        // The channel must exist on the manager, not just be named on the notification.
        assertNotNull(manager.getNotificationChannel("news"));
        assertEquals(MainActivity.class.getName(),
                shadowOf(first.contentIntent).getSavedIntent().getComponent().getClassName());

        // The second message must replace the first rather than join it, so only() still finds one
        // notification, now with the new title.
        service.onMessageReceived(new RemoteMessage("メンテナンスのお知らせ", "明日2時から停止します"));
        assertEquals("メンテナンスのお知らせ", only().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void messageWithOnlyABodyOrOnlyATitleIsStillShown() {
        // A null title still shows the body and a null body still shows the title; only() checks
        // after each message that exactly one notification is posted.
        service.onMessageReceived(new RemoteMessage(null, "今期のアニメを更新しました"));
        assertEquals("今期のアニメを更新しました", only().extras.getString(Notification.EXTRA_TEXT));
        service.onMessageReceived(new RemoteMessage("秋アニメ情報", null));
        assertEquals("秋アニメ情報", only().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void dataOnlyMessagePostsNothing() {
        // With both null there is nothing to show, so the list stays empty.
        service.onMessageReceived(new RemoteMessage(null, null));
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    /**
     * Fails unless exactly one notification is posted, then returns it.
     */
    private Notification only() {
        List<Notification> all = notifications.getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }
}
