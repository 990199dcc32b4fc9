/*
 * Robolectric tests of ChatMessage.parse, which turns "kind={json}" text into a message with a
 * media type and media fields, and of the sort order of ChannelCategory.
 */
package tv.ip.my.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import tv.ip.my.model.chatAttachments.ChannelCategory;
import tv.ip.my.util.NotificationParams.NotificationMediaType;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    @Test
    public void parseReadsTheMediaOfAMessage() {
        // An audio payload sets the audio type, the URL and the duration of 12.
        ChatMessage audio = ChatMessage.parse("audio={\"url\":\"http://127.0.0.1/a.ogg\",\"duration\":12}");
        assertEquals(NotificationMediaType.NOTIFICATION_MEDIA_TYPE_AUDIO.ordinal(), audio.getType());
        assertEquals("http://127.0.0.1/a.ogg", audio.getMediaUri());
        assertEquals(12, audio.getMediaDuration());

        String linkText = "link={\"href\":\"http://127.0.0.1/live\"}";
        ChatMessage link = ChatMessage.parse(linkText);
        // A link keeps the TEXT type but takes href as its media URI and keeps the full original
        // text.
        assertEquals(NotificationMediaType.NOTIFICATION_MEDIA_TYPE_TEXT.ordinal(), link.getType());
        assertEquals("http://127.0.0.1/live", link.getMediaUri());
        assertEquals(linkText, link.getText());

        // A text with no JSON after "=", a payload that is not JSON, an unknown kind or no "=" at
        // all stays plain text with no media URI.
        for (String text : new String[]{"a=b", "image=not json", "sticker={\"url\":\"x\"}", "hello"}) {
            ChatMessage plain = ChatMessage.parse(text);
            assertEquals(NotificationMediaType.NOTIFICATION_MEDIA_TYPE_TEXT.ordinal(), plain.getType());
            assertNull(plain.getMediaUri());
            assertEquals(text, plain.getText());
        }
    }

    @Test
    public void categoriesSortAllFirstThenByPositionAndName() {
        List<ChannelCategory> categories = new ArrayList<>(Arrays.asList(
                new ChannelCategory("music", "Music", 2, false, false),
                new ChannelCategory("news", "news", 1, false, false),
                new ChannelCategory("all", "All", 9, false, false),
                new ChannelCategory("arts", "Arts", 2, false, false)));
        // "all" comes first even with position 9; then news (1), then the two at position 2
        // ordered by name, Arts before Music.
        Collections.sort(categories);
        List<String> ids = new ArrayList<>();
        for (ChannelCategory category : categories)
            ids.add(category.getId());
        assertEquals(Arrays.asList("all", "news", "arts", "music"), ids);
    }
}
