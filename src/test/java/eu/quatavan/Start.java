package eu.quatavan;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): launches the app from its launcher intent against the replacement server
 * and prints which activity is showing and its visible texts; past a first start's walkthrough, the
 * login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Activity showing = AppDriver.launch();
        print(showing);
        if (showing instanceof WalkthroughActivity) {
            System.out.println("(the walkthrough's last page: its button tapped)");
            print(AppDriver.finishWalkthrough(showing));
        }
    }

    private static void print(Activity showing) {
        System.out.println("Showing: " + showing.getClass().getName());
        for (String text : AppDriver.texts(showing)) {
            System.out.println("  " + text.replace("\n", "\n  "));
        }
    }
}
