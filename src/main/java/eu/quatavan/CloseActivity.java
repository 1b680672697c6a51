package eu.quatavan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * An immediately exiting activity, using its exit() method, any other activity can close the
 * application
 */
public class CloseActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Finishes at once, so the task that was just cleared ends up empty.
		finish();
	}

	/**
	 * This will close the application completely
	 *
	 * @param context application's context
	 */
	public static void exit(Context context) {

		Intent intent = new Intent(context, CloseActivity.class);
		// Together these flags clear the task the activity starts in before launching it. They are
		// distinct bits, so + gives the same value as |.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK + Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
