/*
 * Carries dialog content from the server, can pass between Android components as a Parcelable, and
 * turns itself into an InfoDialog.Builder. writeToParcel and the Parcel constructor must handle
 * fields in the same order, because the parcel is read back by position. getBuilder renders the
 * title, the subtitle and each text line as HTML.
 */
package eu.quatavan.rest.model.user;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import com.annimon.stream.Stream;

import eu.quatavan.model.help.InfoDialog;

import java.util.List;

public class InfoDialogContent implements Parcelable {

    public String identifier;
    public String logoUrl;
    public String title;
    public String subtitle;
    public List<String> text;

    /**
     * Declaring the Parcel constructor removes the implicit default, so this keeps a no-argument
     * constructor available.
     */
    public InfoDialogContent() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.identifier);
        dest.writeString(this.logoUrl);
        dest.writeString(this.title);
        dest.writeString(this.subtitle);
        dest.writeStringList(this.text);
    }

    protected InfoDialogContent(Parcel in) {
        this.identifier = in.readString();
        this.logoUrl = in.readString();
        this.title = in.readString();
        this.subtitle = in.readString();
        // Reads back the list that writeStringList wrote, as a new ArrayList.
        this.text = in.createStringArrayList();
    }

    public static final Parcelable.Creator<InfoDialogContent> CREATOR = new Parcelable.Creator<InfoDialogContent>() {
        @Override
        public InfoDialogContent createFromParcel(Parcel source) {
            return new InfoDialogContent(source);
        }

        @Override
        public InfoDialogContent[] newArray(int size) {
            return new InfoDialogContent[size];
        }
    };

    public InfoDialog.Builder getBuilder(Context context) {
        InfoDialog.Builder dialog = new InfoDialog.Builder(context);
        dialog
                .setLogoUrl(logoUrl)
                .setTitle(Html.fromHtml(title))
                .setSubtitle(Html.fromHtml(subtitle));
        // Each text entry becomes one dialog item, in list order.
        Stream.of(text).forEach(i -> dialog.addItem(Html.fromHtml(i)));
        return dialog;
    }
}
