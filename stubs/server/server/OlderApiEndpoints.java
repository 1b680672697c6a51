/*
 * Part of the replacement server (a stand-in for the app's backend): the older API that the older
 * screens' client (OtoApiUrl: /api/{module}/{method}, values in the query or a form body) calls,
 * answered from the same stored users, routes, reservations, conversations and ratings as the
 * current API, in the envelope that OtoJsonApiClient parses. A refusal is a failed request (HTTP 200
 * with the server's message), as that client reads it.
 */
package server;

import com.google.gson.JsonObject;

import java.util.Random;

final class OlderApiEndpoints {

    private static final Random RANDOM = new Random();

    private OlderApiEndpoints() {
    }

    static void register(ReplacementServer server) {
        Store store = server.store;
        older(server, "profile", "isEmailRegistered", call -> result(server.isUnique(call, u -> u.email, call.param("email"))));
        older(server, "profile", "isLoginAvailable", call -> result(server.isUnique(call, u -> u.login, call.param("login"))));
        older(server, "profile", "isPhoneRegistered", call -> result(server.isUnique(call, u -> u.prePhone + " " + u.phone,
                call.param("prePhone") + " " + call.param("phone"))));
        older(server, "account", "register", call -> register(store, call));
        older(server, "account", "smsVerifySend", call -> {
            user(store, call).smsCode = String.format("%03d", RANDOM.nextInt(1000));
            return new JsonObject();
        });
        older(server, "account", "smsVerifyCode", call -> {
            Store.User user = user(store, call);
            boolean valid = user.smsCode != null && user.smsCode.equals(call.param("code"));
            if (valid) {
                user.phoneVerified = true;
                user.smsCode = null;
            }
            return result(valid);
        });
    }

    private static void older(ReplacementServer server, String module, String method, ReplacementServer.Endpoint endpoint) {
        String path = "/api/" + module + "/" + method;
        server.endpoint(path, endpoint);
        server.olderPaths.add(path);
    }

    private static JsonObject result(boolean result) {
        JsonObject o = new JsonObject();
        o.addProperty("result", result);
        return o;
    }

    /** The user the call names by idUser. */
    private static Store.User user(Store store, ReplacementServer.Call call) {
        Integer id = call.intParam("idUser");
        Store.User user = id != null ? store.user(id) : null;
        if (user == null) {
            throw new ReplacementServer.Refusal("Unknown user");
        }
        return user;
    }

    /**
     * Registers a user: active at once when the phone was verified on the device, else new until
     * the code of a text message confirms it.
     */
    private static JsonObject register(Store store, ReplacementServer.Call call) {
        String name = call.param("name");
        String surname = call.param("surname");
        String email = call.param("email");
        String password = call.param("password");
        if (ReplacementServer.isBlank(name) || ReplacementServer.isBlank(surname) || ReplacementServer.isBlank(email)
                || ReplacementServer.isBlank(password)) {
            throw new ReplacementServer.Refusal("Name, surname, e-mail and password are required");
        }
        if (store.userByLogin(email.trim()) != null) {
            throw new ReplacementServer.Refusal("This e-mail address is already registered");
        }
        Store.User user = store.addUser(name.trim(), surname.trim(), email.trim(), password, 0);
        user.prePhone = call.param("prePhone");
        user.phone = call.param("phone");
        user.phoneVerified = "1".equals(call.param("phoneVerified"));
        // the upcoming trips are a carnet's: the app shows them only with a carnet
        user.features.remove("upcomingTrips");
        JsonObject o = new JsonObject();
        o.addProperty("status", user.phoneVerified ? "active" : "new");
        o.addProperty("idUser", user.id);
        return o;
    }
}
