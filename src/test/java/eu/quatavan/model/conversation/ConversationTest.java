/*
 * Opens anna's conversation with jan from the messages list and checks it against the server's
 * stored JSON. Once the conversation is shown, her message is marked read and the menu's Messages
 * count is gone. A reply jan sends is stored with him as sender and pushed to anna. A message anna
 * saves while it is open appears after a further run of the app.
 */
package eu.quatavan.model.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import eu.quatavan.AppDriver;
import eu.quatavan.R;

/**
 * A conversation opened from the list: its messages, the unread one marked read once shown, a
 * message sent (stored and pushed to the other user) and one that arrives by push while it is open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ConversationTest {

    @Test
    public void readSendAndReceiveMessages() throws Exception {
        AppDriver.call("anna", "haslo456", ConversationListTest.SAVE, "type", "USER", "idUserTo", "1", "message", "Czy jedziesz jutro?");
        AppDriver.storeLogin("jan.kowalski@example.com", "haslo123");
        Activity home = AppDriver.launchHome();
        Activity list = AppDriver.menu(home, R.string.menu_messages);
        Activity conversation = AppDriver.tapRow(list, "Czy jedziesz jutro?", false);

        // shown for five seconds, anna's message counts as read
        AppDriver.follow(conversation);
        // Index 1 is the conversation anna's first message created; index 0 is already in the
        // server's data, as the count of two in NewConversationTest also shows.
        JsonObject stored = AppDriver.server().stored().getAsJsonArray("conversations").get(1).getAsJsonObject();
        assertTrue(stored.getAsJsonArray("messages").get(0).getAsJsonObject().get("isRead").getAsBoolean());
        List<String> texts = AppDriver.texts(home);
        // With nothing unread, the text after Messages in the side menu is no longer a count but
        // Notifications.
        assertEquals("Notifications", texts.get(texts.indexOf("Messages") + 1));

        AppDriver.type(conversation, R.id.conversation_edit_message, "Tak, o ósmej");
        AppDriver.tap(conversation, R.id.conversation_btn_send);
        texts = AppDriver.texts(conversation);
        // Indexes follow the order of the conversation's texts: anna's message takes the earlier
        // ones, so jan's reply sits at 4 and 6, and anna's answer later at 7 and 9.
        assertEquals(List.of("You", "Tak, o ósmej"), List.of(texts.get(4), texts.get(6)));
        JsonObject server = AppDriver.server().stored();
        JsonObject sent = server.getAsJsonArray("conversations").get(1).getAsJsonObject().getAsJsonArray("messages").get(1).getAsJsonObject();
        assertEquals(List.of(1, "Tak, o ósmej"), List.of(sent.get("from").getAsInt(), sent.get("content").getAsString()));
        JsonObject push = server.getAsJsonArray("pushes").get(1).getAsJsonObject();
        assertEquals(List.of(2, "notification/conversation/new-message"), List.of(push.get("idUser").getAsInt(), push.get("topic").getAsString()));

        // anna answers while the conversation is open
        AppDriver.call("anna", "haslo456", ConversationListTest.SAVE, "type", "CONVERSATION", "idConversation", "2", "message", "Super, dzięki!");
        AppDriver.follow(conversation);
        texts = AppDriver.texts(conversation);
        assertEquals(List.of("Anna N.", "Super, dzięki!"), List.of(texts.get(7), texts.get(9)));
    }
}
