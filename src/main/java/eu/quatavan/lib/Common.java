package eu.quatavan.lib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import eu.quatavan.rest.model.user.UserApi;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.RestError;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class Common {

    private Common() {
    }

    /**
     * Fetches the phone number of user idUser, then opens the dialer with it filled in, e.g.
     * prefix 48 and phone 123456789 give tel:+48123456789. ACTION_DIAL places no call itself, so
     * no call permission is needed. On failure only the error is shown.
     */
    public static void call(final Context context, int idUser) {
        UserApi.getPhone(idUser, new RestCallback<UserApi.PhoneResponse>() {
            @Override
            public void failure(RestError error, RetrofitError retrofitError) {
                error.show();
            }

            @Override
            public void success(UserApi.PhoneResponse phoneResponse, Response response) {
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:+" + phoneResponse.prePhone + phoneResponse.phone));
                context.startActivity(callIntent);
            }
        });
    }
}
