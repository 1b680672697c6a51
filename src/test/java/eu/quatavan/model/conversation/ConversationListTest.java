package eu.quatavan.model.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import eu.quatavan.AppDriver;
import eu.quatavan.ConversationActivity;
import eu.quatavan.ConversationListActivity;
import eu.quatavan.R;

/**
 * Messages from the side menu: the menu's badge counts the unread conversations, the list shows
 * them under Unread and Read, pages them in as it is scrolled, and opens the one tapped; the
 * contacts tab finds the people the user wrote with.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationListTest {

    static final String SAVE = "/api/rest/v2/conversation/saveMessage";

    @Test
    public void messagesFromTheMenuListAndOpenConversations() throws Exception {
        AppDriver.call("anna", "haslo456", SAVE, "type", "USER", "idUserTo", "1", "message", "Czy jedziesz jutro?");
        // eleven more people write to jan: with anna one page of ten and two more
        for (int i = 1; i <= 11; i++) {
            String email = "osoba" + i + "@example.com";
            AppDriver.call(null, null, "/api/rest/v2/auth/register", "name", "Osoba", "surname", "Numer" + i, "email", email, "password", "haslo");
            AppDriver.call(email, "haslo", SAVE, "type", "USER", "idUserTo", "1", "message", "Wiadomość " + i);
        }
        AppDriver.storeLogin("jan.kowalski@example.com", "haslo123");
        Activity home = AppDriver.launchHome();

        Activity list = AppDriver.menu(home, R.string.menu_messages);
        assertEquals(ConversationListActivity.class, list.getClass());
        // the side menu, still open behind it, counts the unread conversations
        List<String> texts = AppDriver.texts(home);
        assertEquals("9+", texts.get(texts.indexOf("Messages") + 1));
        texts = AppDriver.texts(list);
        // the latest message first, with its unread count
        assertEquals(List.of("Unread", "Osoba N.", "Wiadomość 11"), texts.subList(0, 3));
        assertEquals("1", texts.get(4));
        ListView rows = ((ConversationListFragment) ((FragmentActivity) list).getSupportFragmentManager().getFragments().get(0)).getListView();
        while (rows.getLastVisiblePosition() < rows.getCount() - 1) {
            rows.scrollListBy(rows.getHeight());
            AppDriver.follow(list);
        }
        texts = AppDriver.texts(list);
        assertTrue(texts.toString(), texts.containsAll(List.of("Anna N.", "Czy jedziesz jutro?", "Read")));

        Activity conversation = AppDriver.tapRow(list, "Czy jedziesz jutro?", false);
        assertEquals(ConversationActivity.class, conversation.getClass());
        assertTrue(AppDriver.texts(conversation).containsAll(List.of("Conversation with Anna N.", "Czy jedziesz jutro?")));
        conversation.onBackPressed();

        AppDriver.tapText(list, "Contacts");
        AppDriver.type(list, R.id.contact_search, "Nowak");
        AppDriver.follow(list);
        texts = AppDriver.texts(list);
        assertEquals(List.of("Recent contacts", "Anna N.", "Analityk in Finanse"), texts.subList(texts.indexOf("Recent contacts"), texts.indexOf("Recent contacts") + 3));
        // the same conversation, found by its user
        conversation = AppDriver.tapRow(list, "Analityk in Finanse", false);
        assertTrue(AppDriver.texts(conversation).containsAll(List.of("Conversation with Anna N.", "Czy jedziesz jutro?")));
    }

    @Test
    public void contactSearchTypedAgainAfterClearingFindsItsContact() throws Exception {
        AppDriver.call("anna", "haslo456", SAVE, "type", "USER", "idUserTo", "1", "message", "Czy jedziesz jutro?");
        AppDriver.call("ewa", "haslo789", SAVE, "type", "USER", "idUserTo", "1", "message", "Dzień dobry");
        AppDriver.storeLogin("jan.kowalski@example.com", "haslo123");
        Activity list = AppDriver.menu(AppDriver.launchHome(), R.string.menu_messages);
        AppDriver.tapText(list, "Contacts");
        for (String search : List.of("Nowak", "", "Nowak")) {
            AppDriver.type(list, R.id.contact_search, search);
            AppDriver.follow(list);
        }
        List<String> texts = AppDriver.texts(list);
        assertEquals(List.of("Recent contacts", "Anna N."), texts.subList(texts.indexOf("Recent contacts"), texts.indexOf("Recent contacts") + 2));
    }
}
