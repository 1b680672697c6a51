/*
 * Replacement server (a stand-in for the app's backend, which cannot be had): the account endpoints
 * beside those in ReplacementServer, and the web pages of a carnet's external login: a form at the
 * carnet's loginUrl whose result page carries <result>{idUser, email, password}</result> (the password
 * as the SHA-1 the app logs in with) for a member of that carnet.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

final class AuthEndpoints {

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
