/*
 * anna, logged in, starts a conversation with Piotr, registered through her carnet's own address.
 * He shows under People in your group, and the opened conversation holds only its header and Send.
 * After two messages are sent, the server must hold one new conversation for users 2 and 5, with
 * both messages in it.
 */
package eu.quatavan.model.conversation;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import eu.quatavan.AppDriver;
import eu.quatavan.R;

/**
 * A conversation with a colleague from the contacts tab, who was never written to: it opens empty,
 * the first message stores it (by user) and the next goes to the stored conversation (by id).
 */
@RunWith(RobolectricTestRunner.class)
public class NewConversationTest {

    @Test
    public void firstMessageToAContactStartsTheConversation() throws Exception {
        AppDriver.call(null, null, "/biuro-centrum/api/rest/v2/auth/register",
                "name", "Piotr", "surname", "Zieliński", "email", "piotr@biuro.example.com", "password", "haslo");
        AppDriver.storeLogin("anna.nowak@example.com", "haslo456");
        Activity list = AppDriver.menu(AppDriver.launchHome(), R.string.menu_messages);
        AppDriver.tapText(list, "Contacts");
        List<String> texts = AppDriver.texts(list);
        assertEquals(List.of("People in your group", "Piotr Z."), texts.subList(texts.indexOf("People in your group"), texts.indexOf("People in your group") + 2));

        Activity conversation = AppDriver.tapRow(list, "Piotr Z.", false);
        assertEquals(List.of("Conversation with Piotr Z.", "Send"), AppDriver.texts(conversation));
        for (String message : List.of("Cześć, jedziesz jutro do biura?", "Mogę cię zabrać")) {
            AppDriver.type(conversation, R.id.conversation_edit_message, message);
            AppDriver.tap(conversation, R.id.conversation_btn_send);
        }
        JsonArray conversations = AppDriver.server().stored().getAsJsonArray("conversations");
        // Two is the conversation already in the server's data plus this one; storing the second
        // message as another new conversation would make three.
        assertEquals(2, conversations.size());
        JsonObject stored = conversations.get(1).getAsJsonObject();
        // anna is user 2 and Piotr is user 5.
        assertEquals("[2,5]", stored.get("users").toString());
        assertEquals(2, stored.getAsJsonArray("messages").size());
    }
}
