/*
 * Seeds a past ride rated by the other party, logs in as that rater, and opens UserDetailsActivity
 * directly for user 2. It checks the profile texts and review, then taps the send-message button
 * to open a conversation with the same user.
 */
package eu.quatavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.util.List;

import eu.quatavan.model.conversation.ConversationFragment;
import eu.quatavan.model.user.UserDetailsFragment;

/**
 * Another user's details, opened as a conversation, route or match opens them: data, rating and the comments of
 * those who rode with them; a message to them from there.
 */
@RunWith(RobolectricTestRunner.class)
public class UserDetailsTest {

    @Test
    public void showsTheUsersDataAndStartsAConversation() throws Exception {
        // The ride and its 4-star rating are made before login, so the details show exactly one
        // review.
        PastRide.rate("jan", "haslo123", PastRide.make(), 4, "Miła pasażerka.");
        AppDriver.storeLogin("jan.kowalski@example.com", "haslo123");
        Activity home = AppDriver.launch();
        // The activity is started directly with the user id, as the other screens would open it.
        home.startActivity(new Intent(home, UserDetailsActivity.class).putExtra(UserDetailsFragment.KEY_USER_ID, 2));
        Activity details = AppDriver.follow(home);
        List<String> texts = AppDriver.texts(details);
        // The expected age is derived from the current year minus 1990, so this text changes with
        // the calendar.
        assertTrue(texts.toString(), texts.containsAll(List.of("Anna N.", (LocalDate.now().getYear() - 1990) + " years old",
                "About me\n" + details.getString(R.string.user_details_about_empty), "1 review", "Jan K. (as driver)", "Jan K.\nMiła pasażerka.")));

        Activity conversation = AppDriver.tap(details, R.id.user_details_btn_send_message);
        assertEquals(ConversationActivity.class, conversation.getClass());
        // The conversation is opened for the same user id that the details showed.
        assertEquals(2, conversation.getIntent().getIntExtra(ConversationFragment.KEY_USER_ID, 0));
    }
}
