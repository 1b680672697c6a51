/*
 * Lets the user choose driver or passenger mode by tapping one of two containers. It saves the
 * choice through the shared OtoPreferences instance and then replaces itself with HomeActivity.
 * onCreate wires both containers to this listener and draws their icons; onClick saves the mode
 * and navigates.
 */
package eu.quatavan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import eu.quatavan.model.OtoPreferences;

public class ChooseModeActivity extends Activity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_mode__activity);

        findViewById(R.id.choose_mode_driver_container).setOnClickListener(this);
        findViewById(R.id.choose_mode_passenger_container).setOnClickListener(this);

        TextView title = (TextView) findViewById(R.id.choose_mode_title);
        // The title resource is parsed as HTML, so markup inside it renders as styling rather than
        // as literal tags.
        title.setText(Html.fromHtml(getString(R.string.choose_mode_title_label)));

        IconDrawable iconDriver = new IconDrawable(this, Iconify.IconValue.oto_car).colorRes(R.color.text_blue).sizeDp(40);
        ImageView imgDriver = (ImageView) findViewById(R.id.choose_mode_driver_icon);
        imgDriver.setImageDrawable(iconDriver);

        IconDrawable iconPassenger = new IconDrawable(this, Iconify.IconValue.oto_person).colorRes(R.color.text_blue).sizeDp(40);
        ImageView imgPasseneger = (ImageView) findViewById(R.id.choose_mode_passenger_icon);
        imgPasseneger.setImageDrawable(iconPassenger);
    }

    @Override
    public void onClick(View v) {
        // Only the two containers registered in onCreate use this listener, so in practice one of
        // the cases matches.
        switch (v.getId()) {
            case R.id.choose_mode_driver_container:
                OtoPreferences.getInstance().setAppMode(null, OtoPreferences.AppMode.DRIVER);
                break;
            case R.id.choose_mode_passenger_container:
                OtoPreferences.getInstance().setAppMode(null, OtoPreferences.AppMode.PASSENGER);
                break;
        }

        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        // Finishing right after starting HomeActivity removes this screen from the back stack, so
        // Back does not return to the mode choice.
        finish();
    }
}
