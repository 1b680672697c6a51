/*
 * Replacement server (a stand-in for the app's backend, which cannot be had): the account endpoints
 * beside those in ReplacementServer, and the web pages of a carnet's external login: a form at the
 * carnet's loginUrl whose result page carries <result>{idUser, email, password}</result> (the password
 * as the SHA-1 the app logs in with) for a member of that carnet.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;

final class AuthEndpoints {

    private static final SecureRandom RANDOM = new SecureRandom();

    private AuthEndpoints() {
    }

    static void register(ReplacementServer server) {
        Store store = server.store;
        server.page("/front-auth/login-mobile-result", call -> {
            Store.Carnet carnet = store.carnetByRef(call.param("carnet"));
            Store.User user = call.param("email") != null ? store.userByLogin(call.param("email").trim()) : null;
            String password = call.param("password") != null ? Store.sha1(call.param("password")) : "";
            if (carnet == null || user == null || user.idCarnet != carnet.id || !password.equals(user.passwordSha1)) {
                return loginPage(carnet, "Wrong login or password");
            }
            JsonObject result = new JsonObject();
            result.addProperty("idUser", user.id);
            result.addProperty("email", user.email);
            result.addProperty("password", user.passwordSha1);
            return "<html><body><result>" + result + "</result></body></html>";
        });
        server.page("/front-auth/login-mobile", call -> loginPage(store.carnetByRef(call.param("carnet")), null));
        server.endpoint("/api/rest/v2/carnet/domains", call -> {
            Store.Carnet carnet = store.carnetByRef(call.carnetRef);
            if (carnet == null) {
                throw new ReplacementServer.Refusal("No carnet given");
            }
            JsonObject domains = new JsonObject();
            carnet.domains.forEach(d -> domains.addProperty(d, carnet.name));
            JsonObject o = new JsonObject();
            o.add("domains", domains);
            return o;
        });
        server.endpoint("/api/rest/v2/user/missingFields", call -> {
            Store.User user = user(store, call.intParam("idUser"));
            JsonArray missing = new JsonArray();
            if (ReplacementServer.isBlank(user.prePhone)) {
                missing.add("prePhone");
            }
            if (ReplacementServer.isBlank(user.phone)) {
                missing.add("phone");
            }
            JsonObject o = new JsonObject();
            o.add("missingFields", missing);
            return o;
        });
        server.endpoint("/api/rest/v2/auth/isPhoneUnique", call -> {
            String phone = digits(call.param("prePhone")) + digits(call.param("phone"));
            JsonObject o = new JsonObject();
            o.addProperty("isPhoneUnique", store.users.stream().noneMatch(u -> u.phone != null && phone.equals(digits(u.prePhone) + digits(u.phone))));
            return o;
        });
        server.endpoint("/api/rest/v2/auth/smsVerifySend", call -> {
            Store.User user = user(store, call.intParam("idUser"));
            if (ReplacementServer.isBlank(user.phone)) {
                throw new ReplacementServer.Refusal("There is no phone number to verify");
            }
            user.smsCode = String.format("%05d", RANDOM.nextInt(100000));
            System.out.println("SMS to +" + user.prePhone + user.phone + ": Your verification code is " + user.smsCode);
            return new JsonObject();
        });
        server.endpoint("/api/rest/v2/auth/smsVerifyCode", call -> {
            Store.User user = user(store, call.intParam("idUser"));
            if (user.smsCode == null || !user.smsCode.equals(call.param("code"))) {
                throw new ReplacementServer.Refusal("The verification code is wrong");
            }
            user.smsCode = null;
            user.phoneVerified = true;
            JsonObject o = new JsonObject();
            o.addProperty("result", true);
            o.addProperty("idUser", user.id);
            o.addProperty("secret", user.secret);
            return o;
        });
        server.endpoint("/api/rest/v2/auth/findUserByEmail", call -> {
            Store.User user = call.param("email") != null ? store.userByLogin(call.param("email").trim()) : null;
            if (user == null || !user.email.equalsIgnoreCase(call.param("email").trim())) {
                throw new ReplacementServer.Refusal("No user has this e-mail address");
            }
            JsonObject o = new JsonObject();
            o.addProperty("idUser", user.id);
            return o;
        });
        // With a password: is it the session user's one? Without: has the user none (e.g. after a Facebook sign-up)?
        server.endpoint("/api/rest/v2/auth/checkPassword", call -> {
            Store.User user = server.loggedUser(call);
            String password = call.param("password");
            boolean result = password == null ? user.passwordSha1 == null : password.equalsIgnoreCase(user.passwordSha1);
            JsonObject o = new JsonObject();
            o.addProperty("result", result);
            o.addProperty("idUser", result ? user.id : null);
            o.addProperty("secret", result ? user.secret : null);
            return o;
        });
        server.endpoint("/api/rest/v2/auth/passwordChange", call -> {
            Store.User user = user(store, call.intParam("idUser"));
            String password = call.param("password");
            if (!user.secret.equals(call.param("secret"))) {
                throw new ReplacementServer.Refusal("You may not change this password");
            }
            if (ReplacementServer.isBlank(password)) {
                throw new ReplacementServer.Refusal("The password is required");
            }
            user.passwordSha1 = "1".equals(call.param("hashed")) ? password.toLowerCase() : Store.sha1(password);
            return new JsonObject();
        });
        // The Facebook user (a Graph API user as JSON) logs in: the user with that Facebook id, else the one
        // with its e-mail address (now connected), else a new user without a password.
        server.endpoint("/api/rest/v2/auth/fbLoginOrRegister", call -> {
            JsonObject fb = facebookUser(call);
            String email = fb.has("email") ? fb.get("email").getAsString() : null;
            Store.User user = store.users.stream().filter(u -> fb.get("id").getAsString().equals(u.fbId)).findFirst()
                    .orElse(email != null ? store.userByLogin(email) : null);
            if (user == null) {
                if (email == null) {
                    throw new ReplacementServer.Refusal("Facebook gave no e-mail address");
                }
                user = store.addUser(fb.get("first_name").getAsString(), fb.get("last_name").getAsString(), email, null, 0);
            }
            user.fbId = fb.get("id").getAsString();
            return server.logIn(call, user);
        });
        server.endpoint("/api/rest/v2/auth/fbConnect", call -> {
            Store.User user = server.loggedUser(call);
            String fbId = facebookUser(call).get("id").getAsString();
            if (store.users.stream().anyMatch(u -> u != user && fbId.equals(u.fbId))) {
                throw new ReplacementServer.Refusal("This Facebook account is connected to another user");
            }
            user.fbId = fbId;
            return new JsonObject();
        });
    }

    private static JsonObject facebookUser(ReplacementServer.Call call) {
        String json = call.param("fbAuthResponse");
        JsonObject fb = json != null ? JsonParser.parseString(json).getAsJsonObject() : null;
        if (fb == null || !fb.has("id")) {
            throw new ReplacementServer.Refusal("No Facebook user given");
        }
        return fb;
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    private static Store.User user(Store store, Integer idUser) {
        Store.User user = idUser != null ? store.user(idUser) : null;
        if (user == null) {
            throw new ReplacementServer.Refusal("Unknown user");
        }
        return user;
    }

    private static String loginPage(Store.Carnet carnet, String error) {
        if (carnet == null) {
            return "<html><body><p>Unknown carnet</p></body></html>";
        }
        return "<html><body><h1>" + carnet.name + "</h1>" + (error != null ? "<p>" + error + "</p>" : "")
                + "<form method=\"post\" action=\"/front-auth/login-mobile-result\">"
                + "<input type=\"hidden\" name=\"carnet\" value=\"" + carnet.ref + "\">"
                + "<input name=\"email\"><input type=\"password\" name=\"password\"><button>Log in</button></form></body></html>";
    }
}
