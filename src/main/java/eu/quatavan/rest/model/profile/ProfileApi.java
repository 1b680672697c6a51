/*
 * Static facade over the profile REST endpoints, backed by one Retrofit proxy built by
 * ServiceFactory. Simple calls forward straight to the proxy. Vehicle and profile updates instead
 * go through the builders in Builder, which collect optional values and normalize them in execute
 * before one request is sent. Values left unset stay null, and Retrofit leaves null query and form
 * parameters out of the request, so a partial update sends only what was set. colorsList and the
 * no-argument vehicleMarkModelList block the calling thread; the rest deliver through a
 * RestCallback.
 */
package eu.quatavan.rest.model.profile;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import eu.quatavan.rest.model.BaseApiResponse;
import eu.quatavan.rest.model.BooleanResponse;
import eu.quatavan.rest.model.auth.AuthLogin;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.ServiceFactory;
import eu.quatavan.util.LatLngUtils;

import java.util.List;
import java.util.Map;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

/**
 * Profile controller methods
 */
public class ProfileApi {

    /**
     * Profile controller REST interface.
     */
    private interface ProfileApiInterface {
        /**
         * Register profile photo file.
         */
        @GET("/api/rest/v2/profile/registerProfilePhoto")
        void registerProfilePhoto(@Query("idFile") String idFile, final RestCallback<RegisterPhotoResponse> restCallback);

        /**
         * Register vehicle photo file.
         */
        @GET("/api/rest/v2/profile/registerVehiclePhoto")
        void registerVehiclePhoto(@Query("idFile") String idFile, final RestCallback<RegisterPhotoResponse> restCallback);

        @GET("/api/rest/v2/profile/markNoVehicle")
        void markNoVehicle(final RestCallback<BooleanResponse> restCallback);

        /**
         * Synchronous only; there is no callback variant of the colour list.
         */
        @GET("/api/rest/v2/profile/colorsList")
        ColorsResponse colorsList();

        @FormUrlEncoded
        @POST("/api/rest/v2/profile/updateVehicle")
        void updateVehicle(@Field("markModel") String markModel, @Field("color") String color,
                           final RestCallback<BooleanResponse> restCallback);

        /**
         * Two overloads hit the same endpoint: this one delivers through the callback, and the
         * next one blocks and returns the parsed response.
         */
        @GET("/api/rest/v2/profile/vehicleMarkModelList")
        void vehicleMarkModelList(final RestCallback<VehicleMarkModelResponse> restCallback);

        @GET("/api/rest/v2/profile/vehicleMarkModelList")
        VehicleMarkModelResponse vehicleMarkModelList();

        @GET("/api/rest/v2/profile/sendVerifyEmail")
        void sendVerifyEmail(final RestCallback<BooleanResponse> restCallback);

        /**
         * idUser and hash travel as URL query parameters even though the request is a form POST.
         * Every other value is a form field, and the address values become bracketed form keys.
         */
        @FormUrlEncoded
        @POST("/api/rest/v2/profile/updateProfile")
        void updateProfile(@Query("idUser") Integer idUser, @Query("hash") String hash,
                           @Field("name") String name, @Field("surname") String surname, @Field("email") String email,
                           @Field("emailVerified") Integer emailVerified, @Field("prePhone") String prePhone,
                           @Field("phone") String phone, @Field("phoneVerified") Integer phoneVerified, @Field("aboutMe") String aboutMe,
                           @Field("login") String login, @Field("password") String password,
                           @Field("nameVisible") Integer nameVisible, @Field("yBorn") Integer yBorn,
                           @Field("address[query]") String addressQuery, @Field("address[result]") String addressResult,
                           @Field("address[point]") String addressPoint,
                           @Field("department") String department, @Field("position") String position,
                           final RestCallback<BooleanResponse> restCallback);
    }

    /**
     * Built once when ProfileApi is first used, and shared by every static method and builder.
     */
    static ProfileApiInterface api = ServiceFactory.create(ProfileApiInterface.class);

    public static void registerProfilePhoto(String idFile, final RestCallback<RegisterPhotoResponse> restCallback) {
        api.registerProfilePhoto(idFile, restCallback);
    }

    public static void registerVehiclePhoto(String idFile, final RestCallback<RegisterPhotoResponse> restCallback) {
        api.registerVehiclePhoto(idFile, restCallback);
    }

    public static void markNoVehicle(final RestCallback<BooleanResponse> restCallback) {
        api.markNoVehicle(restCallback);
    }

    public static void sendVerifyEmail(final RestCallback<BooleanResponse> restCallback) {
        api.sendVerifyEmail(restCallback);
    }

    public static void vehicleMarkModelList(final RestCallback<VehicleMarkModelResponse> restCallback) {
        api.vehicleMarkModelList(restCallback);
    }

    /**
     * Blocking variant: the request runs on the calling thread, so keep it off Android's main
     * thread.
     */
    public static VehicleMarkModelResponse vehicleMarkModelList() {
        return api.vehicleMarkModelList();
    }

    public static ColorsResponse colorsList() {
        return api.colorsList();
    }

    /**
     * Namespace for fluent request builders. Each setter stores a value and returns the builder,
     * and nothing is sent until execute.
     */
    public static class Builder {
        public static class UpdateVehicle {
            String markModel;
            String color;

            public UpdateVehicle setMarkModel(final String markModel) {
                this.markModel = markModel;
                return this;
            }

            public UpdateVehicle setColor(final String color) {
                this.color = color;
                return this;
            }

            /**
             * Trims both values before sending, so " Blue " goes out as "Blue"; a null value stays
             * null and is left out of the form.
             */
            public void execute(final RestCallback<BooleanResponse> restCallback) {
                api.updateVehicle(markModel != null ? markModel.trim() : null,
                  color != null ? color.trim() : null,
                  restCallback);
            }
        }

        /**
         * Holds every optional profile field. Setters only store values, and all trimming and
         * formatting happens in execute, so a setter may be called repeatedly and the last value
         * wins.
         */
        public static class UpdateProfile {
            Integer idUser;
            String hash;
            String name;
            String surname;
            String email;
            Integer emailVerified;
            String prePhone;
            String phone;
            Integer phoneVerified;
            String aboutMe;
            String login;
            String password;
            Integer nameVisible;
            Integer yBorn;
            String locAddress;
            LatLng locPoint;
            String department;
            String position;

            /**
             * Credentials are kept only when idUser is positive and hash is non-empty. Otherwise
             * the earlier values, or nulls, remain and the query parameters are omitted; for
             * example, setCredentials(0, "x") changes nothing.
             */
            public UpdateProfile setCredentials(int idUser, String hash) {
                if (idUser > 0 && !TextUtils.isEmpty(hash)) {
                    this.idUser = idUser;
                    this.hash = hash;
                }
                return this;
            }

            public UpdateProfile setName(final String name) {
                this.name = name;
                return this;
            }

            public UpdateProfile setSurname(final String surname) {
                this.surname = surname;
                return this;
            }

            /**
             * The flag is stored as 1 or 0 because the endpoint takes it as an integer form field.
             */
            public UpdateProfile setEmail(final String email, boolean emailVerified) {
                this.email = email;
                this.emailVerified = emailVerified ? 0x01 : 0x00;
                return this;
            }

            /**
             * Prefix and number are kept as given here; execute later strips every non-digit from
             * both.
             */
            public UpdateProfile setPhone(final String prePhone, final String phone, boolean phoneVerified) {
                this.prePhone = prePhone;
                this.phone = phone;
                this.phoneVerified = phoneVerified ? 0x01 : 0x00;
                return this;
            }

            public UpdateProfile setAboutMe(final String aboutMe) {
                this.aboutMe = aboutMe;
                return this;
            }

            public UpdateProfile setLogin(final String login) {
                this.login = login;
                return this;
            }

            public UpdateProfile setPassword(final String password) {
                this.password = password;
                return this;
            }

            /**
             * Passed through unchanged, so null leaves the flag out of the request.
             */
            public UpdateProfile setNameVisible(final Integer nameVisible) {
                this.nameVisible = nameVisible;
                return this;
            }

            public UpdateProfile setBornYear(final Integer bornYear) {
                this.yBorn = bornYear;
                return this;
            }

            /**
             * The point is turned into a string only in execute; result is sent as address[result]
             * after trimming.
             */
            public UpdateProfile setAddress(final LatLng latLng, final String result) {
                this.locPoint = latLng;
                this.locAddress = result;
                return this;
            }

            public UpdateProfile setDepartment(final String department) {
                this.department = department;
                return this;
            }

            public UpdateProfile setPosition(final String position) {
                this.position = position;
                return this;
            }

            /**
             * Builds the single updateProfile call from the collected fields. Strings are trimmed,
             * and the phone prefix and number also lose every non-digit, so " +1 (555) 010-2000 "
             * becomes "15550102000". The password is trimmed too, so leading or trailing spaces
             * never reach the server. address[query] is always null, and the point goes through
             * LatLngUtils.toLonLat. The integer flags and the birth year pass through as stored.
             */
            public void execute(final RestCallback<BooleanResponse> restCallback) {
                api.updateProfile(idUser, hash,
                  name != null ? name.trim() : null,
                  surname != null ? surname.trim() : null,
                  email != null ? email.trim() : null,
                  emailVerified,
                  prePhone != null ? prePhone.trim().replaceAll("[^0-9]", "") : null,
                  phone != null ? phone.trim().replaceAll("[^0-9]", "") : null,
                  phoneVerified,
                  aboutMe != null ? aboutMe.trim() : null,
                  login != null ? login.trim() : null,
                  password != null ? password.trim() : null,
                  nameVisible, yBorn, null,
                  locAddress != null ? locAddress.trim() : null,
                  locPoint != null ? LatLngUtils.toLonLat(locPoint) : null,
                  department != null ? department.trim() : null,
                  position != null ? position.trim() : null,
                  restCallback);
            }
        }
    }

    /**
     * Register photo response.
     */
    public static class RegisterPhotoResponse extends BaseApiResponse {
        /**
         * Picture status.
         */
        public AuthLogin.PictureStatus status;

        /**
         * Registered photo url.
         */
        public String url;
    }

    /**
     * Gson fills markModel from a JSON object whose values are string arrays, giving one list per
     * key.
     */
    public static class VehicleMarkModelResponse extends BaseApiResponse {
        public Map<String, List<String>> markModel;
    }

    /**
     * Response of the blocking colorsList call, carrying the colour names as plain strings.
     */
    public static class ColorsResponse extends BaseApiResponse {
        public List<String> colors;
    }
}
