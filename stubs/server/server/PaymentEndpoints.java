/*
 * Replacement server (a stand-in for the app's backend, which cannot be had): the payment
 * endpoints (PaymentApi). Each user has a wallet, made at its first call, that the wallet's token
 * opens; promo codes credit it, withdrawals to the wallet's IBAN lock the amount while pending,
 * and a deposit is a pending transaction paid through Tpay (a billing service, whose stand-in in
 * the app answers unpaid), for which the answer carries the payment form's data. An IBAN is valid
 * when its check digits are (ISO 13616 mod 97; a Polish account number may leave out "PL"); it is
 * kept and handed back as the app sent it.
 * Every second the rides whose trip has ended are settled: when the driver takes payments, the
 * passenger pays the driver the seats' price and both get the receipt push
 * (notification/reservation/receipt); otherwise both are asked to rate the ride
 * (.../notification/rating/to-give).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

final class PaymentEndpoints {

    static final float MIN_WITHDRAW = 20;
    static final float MIN_DEPOSIT = 10;
    static final float MAX_DEPOSIT = 1000;

    private PaymentEndpoints() {
    }

    static void register(ReplacementServer server) {
        Store store = server.store;
        Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "settle-rides");
            thread.setDaemon(true);
            return thread;
        }).scheduleWithFixedDelay(() -> settle(server), 1, 1, TimeUnit.SECONDS);
        server.endpoint("/api/rest/v2/payment/wallet", call -> {
            Store.Wallet wallet = wallet(server, call, call.param("iban") != null);
            if (call.param("iban") != null) {
                String iban = iban(call.param("iban"));
                if (iban == null) {
                    throw new ReplacementServer.Refusal("This bank account number is not valid");
                }
                wallet.iban = call.param("iban");
                JsonObject o = new JsonObject();
                o.addProperty("result", true);
                return o;
            }
            JsonObject w = new JsonObject();
            w.addProperty("token", wallet.token);
            w.addProperty("canWithdraw", wallet.iban != null && available(wallet) >= MIN_WITHDRAW);
            w.addProperty("id", wallet.id);
            w.addProperty("iban", wallet.iban);
            w.addProperty("ibanMasked", wallet.iban != null ? "**** " + wallet.iban.substring(wallet.iban.length() - 4) : null);
            w.add("balance", ReplacementServer.currency(wallet.balance));
            w.add("locks", ReplacementServer.currency(wallet.locks));
            JsonObject o = new JsonObject();
            o.add("wallet", w);
            return o;
        });
        server.endpoint("/api/rest/v2/payment/transactions", call -> {
            Store.Wallet wallet = wallet(server, call, true);
            List<Store.Transaction> list = store.transactions.stream().filter(t -> t.idWallet == wallet.id)
                    .sorted(Comparator.comparing((Store.Transaction t) -> t.date).thenComparing(t -> t.id).reversed())
                    .collect(Collectors.toList());
            JsonArray transactions = new JsonArray();
            ReplacementServer.page(list, call).forEach(t -> transactions.add(t.toJson()));
            JsonObject o = new JsonObject();
            o.addProperty("foundRows", list.size());
            o.add("transactions", transactions);
            return o;
        });
        server.endpoint("/api/rest/v2/payment/transaction", call -> {
            Store.Wallet wallet = wallet(server, call, true);
            String hash = call.param("hash");
            Store.Transaction transaction = store.transactions.stream()
                    .filter(t -> t.idWallet == wallet.id && t.id == call.intParam("idTransaction") && (hash == null || hash.isEmpty() || hash.equals(t.hash)))
                    .findFirst().orElseThrow(() -> new ReplacementServer.Refusal("No such transaction"));
            JsonObject details = transaction.toJson();
            JsonObject operation = transaction.toJson();
            operation.addProperty("dtCreate", transaction.date);
            operation.addProperty("dtPerformance", "finished".equals(transaction.status) ? transaction.date : null);
            operation.add("role", null);
            JsonArray operations = new JsonArray();
            operations.add(operation);
            details.add("operations", operations);
            JsonObject o = new JsonObject();
            o.add("transaction", details);
            return o;
        });
        server.endpoint("/api/rest/v2/payment/isValidIban", call -> {
            JsonObject o = new JsonObject();
            o.addProperty("isValidIban", iban(call.param("iban")) != null);
            return o;
        });
        server.endpoint("/api/rest/v2/payment/canWithdraw", call -> {
            JsonObject o = new JsonObject();
            o.addProperty("canWithdraw", canWithdraw(wallet(server, call, true), amount(call)));
            return o;
        });
        server.endpoint("/api/rest/v2/payment/withdraw", call -> {
            Store.Wallet wallet = wallet(server, call, true);
            float amount = amount(call);
            if (!canWithdraw(wallet, amount)) {
                throw new ReplacementServer.Refusal(String.format(new Locale("pl", "PL"),
                        "You can withdraw from %.2f zł to %.2f zł to a saved bank account", MIN_WITHDRAW, available(wallet)));
            }
            wallet.locks += amount;
            return operation(add(store, wallet, "Withdrawal to account " + wallet.iban, -amount, "pending"));
        });
        server.endpoint("/api/rest/v2/payment/deposit", call -> {
            Store.Wallet wallet = wallet(server, call, true);
            float amount = amount(call);
            if (amount < MIN_DEPOSIT || amount > MAX_DEPOSIT) {
                throw new ReplacementServer.Refusal(String.format(new Locale("pl", "PL"),
                        "You can deposit from %.2f zł to %.2f zł", MIN_DEPOSIT, MAX_DEPOSIT));
            }
            Store.Transaction transaction = add(store, wallet, "Deposit", amount, "pending");
            Store.User user = store.user(wallet.idUser);
            JsonObject data = new JsonObject();
            data.addProperty("id", "1010");
            data.addProperty("kwota", String.format(Locale.ROOT, "%.2f", amount));
            data.addProperty("opis", "Deposit " + transaction.toJson().get("identifier").getAsString());
            data.addProperty("crc", transaction.hash);
            data.addProperty("email", user.email);
            data.addProperty("pow_url", call.baseUrl + "/payment/done");
            data.addProperty("pow_url_blad", call.baseUrl + "/payment/error");
            JsonObject payment = new JsonObject();
            payment.addProperty("vendor", "tpay");
            payment.addProperty("vendorUrl", call.baseUrl + "/tpay");
            payment.add("paymentUrl", null);
            payment.add("data", data);
            JsonObject o = operation(transaction);
            o.add("payment", payment);
            return o;
        });
        server.endpoint("/api/rest/v2/payment/applyCoupon", call -> {
            Store.Wallet wallet = wallet(server, call, true);
            String code = call.param("coupon") == null ? "" : call.param("coupon").trim();
            Store.Coupon coupon = store.coupons.stream().filter(c -> c.code.equalsIgnoreCase(code)).findFirst()
                    .orElseThrow(() -> new ReplacementServer.Refusal("There is no promo code " + code));
            if (LocalDateTime.parse(coupon.dtExpire, Store.DATE_TIME).isBefore(LocalDateTime.now())) {
                throw new ReplacementServer.Refusal("The promo code " + coupon.code + " has expired");
            }
            if (coupon.usedBy.contains(wallet.idUser)) {
                throw new ReplacementServer.Refusal("You have already used the promo code " + coupon.code);
            }
            coupon.usedBy.add(wallet.idUser);
            wallet.balance += coupon.bonus;
            add(store, wallet, "Promo code " + coupon.code, coupon.bonus, "finished");
            JsonObject o = new JsonObject();
            o.addProperty("result", "Your wallet has been credited with " + ReplacementServer.currency(coupon.bonus).get("text").getAsString());
            return o;
        });
    }

    /** Settles each trip of an accepted reservation that has ended since the last run. */
    private static void settle(ReplacementServer server) {
        Store store = server.store;
        synchronized (store) {
            try {
                for (Store.Reservation r : store.reservations) {
                    LocalDateTime trip = RatingEndpoints.pastTrip(store, r);
                    if (trip == null || !store.settledTrips.add(r.id + " " + trip)) {
                        continue;
                    }
                    boolean payment = store.user(r.idDriver).features.contains("payments");
                    float amount = r.price * r.rooms;
                    String ride = Store.Route.place(r.addressFrom) + " - " + Store.Route.place(r.addressTo) + ", " + trip.toLocalDate();
                    if (payment) {
                        add(store, wallet(store, r.idPassenger), "Ride " + ride, -amount, "finished").idReservation = r.id;
                        add(store, wallet(store, r.idDriver), "Ride " + ride, amount, "finished").idReservation = r.id;
                        wallet(store, r.idPassenger).balance -= amount;
                        wallet(store, r.idDriver).balance += amount;
                    }
                    for (int idUser : new int[]{r.idPassenger, r.idDriver}) {
                        JsonObject push = new JsonObject();
                        push.addProperty("idReservation", r.id);
                        push.addProperty("key", RatingEndpoints.key(r.id, idUser));
                        push.add("notification", ReservationEndpoints.notification(payment ? "Rozliczenie przejazdu" : "Oceń przejazd",
                                ride + (payment ? ": " + ReplacementServer.currency(amount).get("text").getAsString() : "")));
                        server.push(idUser, payment ? "notification/reservation/receipt"
                                : Store.linkHash(r.id) + "/notification/rating/to-give", push, false);
                    }
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /** The logged user's wallet, made at the first call; when withToken, the call must carry its token. */
    private static Store.Wallet wallet(ReplacementServer server, ReplacementServer.Call call, boolean withToken) {
        Store.Wallet wallet = wallet(server.store, server.loggedUser(call).id);
        if (withToken && !wallet.token.equals(call.param("token"))) {
            throw new ReplacementServer.Refusal("This wallet's token is not valid");
        }
        return wallet;
    }

    private static Store.Wallet wallet(Store store, int idUser) {
        return store.wallets.stream().filter(w -> w.idUser == idUser).findFirst().orElseGet(() -> {
            Store.Wallet w = new Store.Wallet();
            w.id = store.wallets.size() + 1;
            w.idUser = idUser;
            w.token = UUID.randomUUID().toString().replace("-", "");
            store.wallets.add(w);
            return w;
        });
    }

    private static float available(Store.Wallet wallet) {
        return wallet.balance - wallet.locks;
    }

    private static boolean canWithdraw(Store.Wallet wallet, float amount) {
        return wallet.iban != null && amount >= MIN_WITHDRAW && amount <= available(wallet);
    }

    private static float amount(ReplacementServer.Call call) {
        String amount = call.param("amount");
        if (amount == null || !amount.matches("[0-9]+(\\.[0-9]+)?")) {
            throw new ReplacementServer.Refusal("Give an amount");
        }
        return Float.parseFloat(amount);
    }

    /** The IBAN to check: without spaces, "PL" added to a 26-digit Polish account number; null when its check digits fail. */
    static String iban(String text) {
        String iban = text == null ? "" : text.replace(" ", "").toUpperCase(Locale.ROOT);
        iban = iban.matches("[0-9]{26}") ? "PL" + iban : iban;
        if (!iban.matches("[A-Z]{2}[0-9]{2}[A-Z0-9]{11,30}")) {
            return null;
        }
        StringBuilder digits = new StringBuilder();
        for (char c : (iban.substring(4) + iban.substring(0, 4)).toCharArray()) {
            digits.append(Character.digit(c, 36));
        }
        return new BigInteger(digits.toString()).mod(BigInteger.valueOf(97)).intValue() == 1 ? iban : null;
    }

    private static Store.Transaction add(Store store, Store.Wallet wallet, String description, float amount, String status) {
        Store.Transaction t = new Store.Transaction();
        t.id = store.transactions.size() + 1;
        t.idWallet = wallet.id;
        t.hash = Store.md5("transaction|" + t.id);
        t.description = description;
        t.amount = amount;
        t.status = status;
        t.date = LocalDateTime.now().format(Store.DATE_TIME);
        store.transactions.add(t);
        return t;
    }

    private static JsonObject operation(Store.Transaction t) {
        JsonObject o = new JsonObject();
        o.addProperty("idTransaction", t.id);
        o.addProperty("hash", t.hash);
        o.addProperty("status", t.status);
        return o;
    }
}
