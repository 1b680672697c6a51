/*
 * Static entry point for the authentication endpoints, built on one Retrofit interface created at
 * class load through ServiceFactory. Most wrappers pass their arguments straight to the interface.
 * login and fbLoginOrRegister add the app version from the installed package, passwordChange trims
 * and hashes the new password, and logout turns a RestCallback into a plain true or false
 * listener. The nested response classes extend BaseApiResponse, so their status checks come from
 * the shared apiRequest block.
 */
package eu.quatavan.rest.model.auth;

import com.facebook.model.GraphUser;

import eu.quatavan.base.IocApplication;
import eu.quatavan.rest.model.BaseApiResponse;
import eu.quatavan.rest.model.EmptyResponse;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.RestError;
import eu.quatavan.rest.service.ServiceFactory;
import eu.quatavan.util.OtoSecurity;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public class AuthApi {
    /**
     * Receives true when the logout request succeeds and false on any failure; logout is its only
     * caller.
     */
    public interface OnRequestComplete {
        void onComplete(boolean result);
    }
    public static class CheckLogin extends BaseApiResponse {
        public AuthLogin.AuthStatus authStatus;

        /**
         * Needs both the shared success check and authStatus ONLINE. A successful call whose
         * status is OFFLINE, or is missing, still returns false.
         */
        public boolean isLogged() {
            if (isSuccess() && authStatus == AuthLogin.AuthStatus.ONLINE) {
                return true;
            } else {
                return false;
            }
        }
    }

    public static class FindUserResponse extends BaseApiResponse {
        public int idUser;
    }

    public static class LoginUniqueResponse extends BaseApiResponse {
        public boolean isLoginUnique;
    }

    public static class EmailUniqueResponse extends BaseApiResponse {
        public boolean isEmailUnique;
    }

    public static class PhoneUniqueResponse extends BaseApiResponse {
        public boolean isPhoneUnique;
    }

    /**
     * Same shape for the SMS code check and both checkPassword variants.
     */
    public static class SmsVerifyResponse extends BaseApiResponse {
        public boolean result;
        public Integer idUser;
        public String secret;
    }

    /**
     * Retrofit 1 style: a method taking a RestCallback returns void and runs asynchronously. A
     * method that returns a response type blocks the calling thread until the reply arrives.
     */
    protected interface AuthApiInterface {
        @GET("/api/rest/v2/auth/getLoggedUser") void getLoggedUser(RestCallback<AuthLogin> callback);

        @GET("/api/rest/v2/auth/logout") void logout(RestCallback<EmptyResponse> callback);

        @GET("/api/rest/v2/auth/checkLogin") void checkLogin(RestCallback<CheckLogin> callback);

        /**
         * source=android is fixed in the path. appVersion goes as a query parameter here but as a
         * form field in login.
         */
        @FormUrlEncoded @POST("/api/rest/v2/auth/fbLoginOrRegister?source=android") void fbLoginOrRegister(
            @Field("fbAuthResponse") String fbAuthResponse,
            @Query("appVersion") String appVersion,
            RestCallback<AuthLogin> callback);

        @FormUrlEncoded @POST("/api/rest/v2/auth/login?source=android") void login(
            @Field("login") String login,
            @Field("password") String password,
            @Field("passwordType") String passwordType,
            @Field("appVersion") String appVersion,
            RestCallback<AuthLogin> loginResponse);

        @FormUrlEncoded @POST("/api/rest/v2/auth/register?source=android") void register(
            @Field("name") String name,
            @Field("surname") String surname,
            @Field("email") String email,
            @Field("password") String password,
            RestCallback<AuthLogin> loginResponse);

        @FormUrlEncoded @POST("/api/rest/v2/auth/fbConnect") void fbConnect(
            @Field("fbAuthResponse") String fbAuthResponse,
            RestCallback<EmptyResponse> callback);

        @GET("/api/rest/v2/auth/smsVerifySend")
        void smsVerifySend(@Query("idUser") int idUser, RestCallback<EmptyResponse> callback);

        @GET("/api/rest/v2/auth/smsVerifyCode")
        void smsVerifyCode(@Query("idUser") int idUser,
                           @Query("code") String code,
                           RestCallback<SmsVerifyResponse> callback);

        /**
         * hashed is sent as an int flag; passwordChange below always passes 1 after hashing.
         */
        @FormUrlEncoded @POST("/api/rest/v2/auth/passwordChange") void passwordChange(
                @Field("idUser") int idUser,
                @Field("secret") String secret,
                @Field("password") String password,
                @Field("hashed") int hashed,
                RestCallback<EmptyResponse> callback);

        /**
         * Blocking overload of checkPassword; the callback overload below hits the same endpoint.
         */
        @FormUrlEncoded @POST("/api/rest/v2/auth/checkPassword") SmsVerifyResponse checkPassword(
                @Field("password") String password);


        @FormUrlEncoded @POST("/api/rest/v2/auth/checkPassword") void checkPassword(
                @Field("password") String password,
                RestCallback<SmsVerifyResponse> callback);

        /**
         * The three uniqueness checks are blocking calls, so callers wait for the reply on their
         * own thread.
         */
        @GET("/api/rest/v2/auth/isLoginUnique") LoginUniqueResponse isLoginUnique(
                @Query("login") String login);

        @GET("/api/rest/v2/auth/isEmailUnique") EmailUniqueResponse isEmailUnique(
                @Query("email") String email);

        @GET("/api/rest/v2/auth/isPhoneUnique") PhoneUniqueResponse isPhoneUnique(
                @Query("prePhone") String prePhone, @Query("phone") String phone);

        @FormUrlEncoded @POST("/api/rest/v2/auth/findUserByEmail") void findUserByEmail(
                @Field("email") String email,
                RestCallback<FindUserResponse> callback);
    }

    /**
     * Created once when the class loads; every static wrapper below shares this instance.
     */
    static AuthApiInterface api = ServiceFactory.create(AuthApiInterface.class);

    public static void login(String login, String password, RestCallback<AuthLogin> loginResponse) {
        // Needs the IocApplication singleton to exist, because the version name is read from its
        // package info on every call.
        String appVersion = IocApplication.getInstance().getPackageInfo().versionName;
        // The password is forwarded unchanged; only the passwordType label "hashed" goes with it.
        api.login(login, password, "hashed", appVersion, loginResponse);
    }

    public static void fbLoginOrRegister(GraphUser user,
                                         RestCallback<AuthLogin> loginResponse) {
        String appVersion = IocApplication.getInstance().getPackageInfo().versionName;
        // user must be non-null. Its inner JSON object is sent as a string in the fbAuthResponse
        // field.
        api.fbLoginOrRegister(user.getInnerJSONObject().toString(), appVersion, loginResponse);
    }

    public static void checkLogin(RestCallback<CheckLogin> loginResponse) {
        api.checkLogin(loginResponse);
    }

    public static void getLoggedUser(RestCallback<AuthLogin> response) {
        api.getLoggedUser(response);
    }

    public static void fbConnect(GraphUser user,
                                 RestCallback<EmptyResponse> callback) {
        api.fbConnect(user.getInnerJSONObject().toString(), callback);
    }

    public static void logout(final OnRequestComplete onRequestComplete) {
        // The EmptyResponse body is ignored; only whether success or failure fires is reported.
        api.logout(new RestCallback<EmptyResponse>() {
            @Override
            public void failure(RestError restError, RetrofitError error) {
                // A null listener is allowed, and the request is still sent.
                if (onRequestComplete != null)
                    onRequestComplete.onComplete(false);
            }

            @Override
            public void success(EmptyResponse emptyResponse, Response response) {
                if (onRequestComplete != null)
                    onRequestComplete.onComplete(true);
            }
        });
    }

    public static void register(String name,
                                String surname,
                                String email,
                                String password,
                                RestCallback<AuthLogin> loginResponse) {
        api.register(name, surname, email, password, loginResponse);
    }

    public static void smsVerifySend(int idUser, RestCallback<EmptyResponse> callback) {
        api.smsVerifySend(idUser, callback);
    }

    public static void smsVerifyCode(int idUser,
                                     String code,
                                     RestCallback<SmsVerifyResponse> callback) {
        api.smsVerifyCode(idUser, code, callback);
    }

    public static void passwordChange(int idUser,
                                      String secret,
                                      String newPassword,
                                      RestCallback<EmptyResponse> callback) {
        // newPassword must be non-null. Trimming first means " abc " and "abc" hash to the same
        // value.
        String password = OtoSecurity.sha1(newPassword.trim());

        // The literal 1 tells the server the password field already went through OtoSecurity.sha1.
        api.passwordChange(idUser, secret, password, 1, callback);
    }

    /**
     * Blocks until the server answers; use the callback overload to avoid waiting.
     */
    public static SmsVerifyResponse checkPassword(String password) {
        return api.checkPassword(password);
    }

    public static void checkPassword(String password, RestCallback<SmsVerifyResponse> callback) {
        api.checkPassword(password, callback);
    }

    /**
     * Blocks the calling thread, like isPhoneUnique and isEmailUnique below.
     */
    public static LoginUniqueResponse isLoginUnique(String login) {
        return api.isLoginUnique(login);
    }

    public static PhoneUniqueResponse isPhoneUnique(String prephone, String phone) {
        return api.isPhoneUnique(prephone, phone);
    }

    public static EmailUniqueResponse isEmailUnique(String email) {
        return api.isEmailUnique(email);
    }

    public static void findUserByEmail(String email, RestCallback<FindUserResponse> response) {
        api.findUserByEmail(email, response);
    }

}
