/*
 * Replacement server (a stand-in for the app's backend, which cannot be had): the profile and file
 * endpoints (ProfileApi, FileApi). Saves the changes a user sends to their profile and vehicle
 * under the backend's rules (unique e-mail and login, a make and model from the offered list),
 * keeps uploaded pictures and serves them back at /files/<id>.png, registers them as the user's or
 * the vehicle's photo, and writes the verification e-mail it would send to its output.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.UUID;

final class ProfileEndpoints {

    private ProfileEndpoints() {
    }

    static void register(ReplacementServer server) {
        Store store = server.store;
        server.endpoint("/api/rest/v2/profile/updateProfile", call -> result(updateProfile(server, call)));
        server.endpoint("/api/rest/v2/profile/vehicleMarkModelList", call -> {
            JsonObject marks = new JsonObject();
            store.markModels.forEach((mark, models) -> marks.add(mark, array(models)));
            JsonObject o = new JsonObject();
            o.add("markModel", marks);
            return o;
        });
        server.endpoint("/api/rest/v2/profile/colorsList", call -> {
            JsonObject o = new JsonObject();
            o.add("colors", array(store.colors));
            return o;
        });
        server.endpoint("/api/rest/v2/profile/updateVehicle", call -> result(updateVehicle(store, server.loggedUser(call), call)));
        server.endpoint("/api/rest/v2/profile/markNoVehicle", call -> {
            server.loggedUser(call).vehicle = null;
            return result(true);
        });
        server.endpoint("/api/rest/v2/profile/sendVerifyEmail", call -> {
            Store.User user = server.loggedUser(call);
            if (user.emailVerified) {
                throw new ReplacementServer.Refusal("Your e-mail address is already verified");
            }
            user.emailVerifyKey = UUID.randomUUID().toString().replace("-", "");
            System.out.println("MAIL to " + user.email + ": " + call.baseUrl + "/verify-email/" + user.emailVerifyKey);
            return result(true);
        });
        server.endpoint("/api/rest/v2/file/upload", call -> {
            Store.User user = server.loggedUser(call);
            byte[] bytes = call.files.get("filename_upload");
            if (bytes == null || bytes.length == 0) {
                throw new ReplacementServer.Refusal("No file was sent");
            }
            Store.Upload upload = new Store.Upload();
            upload.id = Store.md5(UUID.randomUUID().toString());
            upload.idUser = user.id;
            upload.url = call.baseUrl + "/files/" + upload.id + ".png";
            upload.bytes = bytes;
            store.uploads.add(upload);
            JsonObject o = new JsonObject();
            o.addProperty("idFile", upload.id);
            o.addProperty("url", upload.url);
            return o;
        });
        server.serve("/files/", name -> store.uploads.stream()
                .filter(u -> name.equals(u.id + ".png")).map(u -> u.bytes).findFirst().orElse(null));
        server.endpoint("/api/rest/v2/profile/registerProfilePhoto", call -> {
            Store.User user = server.loggedUser(call);
            Store.Upload upload = upload(store, user, call);
            user.picture = new JsonObject();
            user.picture.addProperty("source", "user");
            user.picture.addProperty("status", "new");
            user.picture.addProperty("url", upload.url);
            user.picture.addProperty("idFile", upload.id);
            return photo(upload);
        });
        server.endpoint("/api/rest/v2/profile/registerVehiclePhoto", call -> {
            Store.User user = server.loggedUser(call);
            if (user.vehicle == null) {
                throw new ReplacementServer.Refusal("Add your vehicle first");
            }
            Store.Upload upload = upload(store, user, call);
            user.vehicle.addProperty("pictureUrl", upload.url);
            return photo(upload);
        });
    }

    /** The session's user, or the one that idUser and hash (the user's secret) name. */
    private static boolean updateProfile(ReplacementServer server, ReplacementServer.Call call) {
        Integer idUser = call.intParam("idUser");
        Store.User byHash = idUser != null ? server.store.user(idUser) : null;
        Store.User user = byHash != null && byHash.secret.equals(call.param("hash")) ? byHash : server.loggedUser(call);
        String name = call.param("name");
        String surname = call.param("surname");
        String email = call.param("email");
        String login = call.param("login");
        Integer nameVisible = call.intParam("nameVisible");
        if (name != null && ReplacementServer.isBlank(name) || surname != null && ReplacementServer.isBlank(surname)) {
            throw new ReplacementServer.Refusal("Name and surname may not be empty");
        }
        if (email != null && (!email.contains("@") || !server.isUnique(call, u -> u.email, email))) {
            throw new ReplacementServer.Refusal("This e-mail address is invalid or already registered");
        }
        if (login != null && !server.isUnique(call, u -> u.login, login)) {
            throw new ReplacementServer.Refusal("This login is already taken");
        }
        if (nameVisible != null && (nameVisible < 0 || nameVisible > 2)) {
            throw new ReplacementServer.Refusal("Unknown name visibility: " + nameVisible);
        }
        if ((call.param("department") != null || call.param("position") != null) && user.idCarnet == 0) {
            throw new ReplacementServer.Refusal("You belong to no carnet");
        }
        user.name = name != null ? name : user.name;
        user.surname = surname != null ? surname : user.surname;
        if (email != null) {
            user.email = email;
            user.emailVerified = "1".equals(call.param("emailVerified"));
        }
        if (call.param("phone") != null) {
            user.prePhone = call.param("prePhone");
            user.phone = call.param("phone");
            user.phoneVerified = "1".equals(call.param("phoneVerified"));
        }
        user.aboutMe = call.param("aboutMe") != null ? call.param("aboutMe") : user.aboutMe;
        user.login = login != null ? login : user.login;
        user.nameVisible = nameVisible != null ? nameVisible : user.nameVisible;
        user.yBorn = call.intParam("yBorn") != null ? call.intParam("yBorn") : user.yBorn;
        if (call.param("address[point]") != null) {
            user.address = new JsonObject();
            user.address.addProperty("display", call.param("address[result]"));
            user.address.addProperty("full", call.param("address[result]"));
            user.address.addProperty("point", call.param("address[point]"));
        }
        user.department = call.param("department") != null ? call.param("department") : user.department;
        user.position = call.param("position") != null ? call.param("position") : user.position;
        return true;
    }

    /** A make and model the server offers ("Skoda Octavia") and a colour; either may be left out. */
    private static boolean updateVehicle(Store store, Store.User user, ReplacementServer.Call call) {
        String markModel = call.param("markModel");
        String color = call.param("color");
        JsonObject vehicle = user.vehicle != null ? user.vehicle : new JsonObject();
        if (markModel != null) {
            Map.Entry<String, List<String>> mark = store.markModels.entrySet().stream()
                    .filter(e -> markModel.toLowerCase().startsWith(e.getKey().toLowerCase() + " ")).findFirst()
                    .orElseThrow(() -> new ReplacementServer.Refusal("Unknown vehicle make: " + markModel));
            String model = markModel.substring(mark.getKey().length() + 1).trim();
            vehicle.addProperty("mark", mark.getKey());
            vehicle.addProperty("model", mark.getValue().stream().filter(model::equalsIgnoreCase).findFirst().orElse(model));
        }
        if (color != null) {
            vehicle.addProperty("color", color);
        }
        if (!vehicle.has("mark")) {
            throw new ReplacementServer.Refusal("Give the make and model of your vehicle");
        }
        user.vehicle = vehicle;
        return true;
    }

    /** The upload that idFile names, which the user must have sent. */
    private static Store.Upload upload(Store store, Store.User user, ReplacementServer.Call call) {
        return store.uploads.stream()
                .filter(u -> u.id.equals(call.param("idFile")) && u.idUser == user.id).findFirst()
                .orElseThrow(() -> new ReplacementServer.Refusal("No such file: " + call.param("idFile")));
    }

    private static JsonObject photo(Store.Upload upload) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "new");
        o.addProperty("url", upload.url);
        return o;
    }

    private static JsonObject result(boolean result) {
        JsonObject o = new JsonObject();
        o.addProperty("result", result);
        return o;
    }

    private static JsonArray array(List<String> values) {
        JsonArray a = new JsonArray();
        values.forEach(a::add);
        return a;
    }
}
