/*
 * Static facade over the wallet and payment REST endpoints. Each public method forwards its
 * arguments unchanged to a Retrofit proxy built once by ServiceFactory, and the nested response
 * classes are the Gson shapes those calls return. Most calls are asynchronous and hand their
 * result to a RestCallback. canWithdraw and isValidIban instead return the parsed response
 * directly. A withdraw or deposit yields an idTransaction and hash, which getTransaction takes to
 * fetch that transaction's details.
 */
package eu.quatavan.rest.model.payment;

import eu.quatavan.rest.model.BaseApiResponse;
import eu.quatavan.rest.model.BooleanResponse;
import eu.quatavan.rest.model.StringResponse;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.ServiceFactory;

import java.util.List;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;

public class PaymentApi {
    /**
     * Retrofit endpoint declarations: methods with a trailing callback return void and deliver
     * their result later, while methods with a return type block the calling thread until the
     * reply is parsed.
     */
    private interface PaymentApiInterface {
        /**
         * The wallet read sends no token field, unlike every other call here except isValidIban.
         */
        @GET("/api/rest/v2/payment/wallet")
        void wallet(final RestCallback<WalletResponse> restCallback);

        @FormUrlEncoded
        @POST("/api/rest/v2/payment/wallet")
        void saveIban(@Field("token") String token, @Field("iban") String iban,
                      final RestCallback<BooleanResponse> restCallback);

        /**
         * offset and limit select one page of the list, which comes back in
         * TransactionsResponse.transactions next to foundRows.
         */
        @FormUrlEncoded
        @POST("/api/rest/v2/payment/transactions")
        void transactions(@Field("token") String token, @Field("offset") int offset, @Field("limit") int limit,
                          final RestCallback<TransactionsResponse> restCallback);

        @FormUrlEncoded
        @POST("/api/rest/v2/payment/transaction")
        void transaction(@Field("token") String token, @Field("idTransaction") int idTransaction,
                         @Field("hash") String hash, final RestCallback<TransactionResponse> restCallback);

        @FormUrlEncoded
        @POST("/api/rest/v2/payment/canWithdraw")
        CanWithdrawResponse canWithdraw(@Field("token") String token, @Field("amount") float amount);

        @FormUrlEncoded
        @POST("/api/rest/v2/payment/withdraw")
        void withdraw(@Field("token") String token, @Field("amount") float amount,
                      final RestCallback<NewOperationResponse> restCallback);

        @FormUrlEncoded
        @POST("/api/rest/v2/payment/deposit")
        void deposit(@Field("token") String token, @Field("amount") float amount,
                     final RestCallback<NewDepositOperationResponse> restCallback);

        @FormUrlEncoded
        @POST("/api/rest/v2/payment/isValidIban")
        IbanValidResponse isValidIban(@Field("iban") String iban);

        @FormUrlEncoded
        @POST("/api/rest/v2/payment/applyCoupon")
        void applyCoupon(@Field("token") String token, @Field("coupon") String coupon,
                         final RestCallback<StringResponse> restCallback);
    }

    /**
     * Created in the static initializer the first time PaymentApi is used, and shared by every
     * method; an exception thrown by ServiceFactory.create would surface as an initialization
     * error of this class.
     */
    static PaymentApiInterface api = ServiceFactory.create(PaymentApiInterface.class);

    public static void getWallet(final RestCallback<WalletResponse> restCallback) {
        api.wallet(restCallback);
    }

    public static void saveIban(String token, String iban, final RestCallback<BooleanResponse> restCallback) {
        api.saveIban(token, iban, restCallback);
    }

    public static void getTransactions(String token, int offset, int limit,
                                       final RestCallback<TransactionsResponse> restCallback) {
        api.transactions(token, offset, limit, restCallback);
    }

    public static void getTransaction(String token, int idTransaction, String hash,
                                      final RestCallback<TransactionResponse> restCallback) {
        api.transaction(token, idTransaction, hash, restCallback);
    }

    /**
     * Synchronous: the call blocks until the server answers, so it must not run on Android's main
     * thread.
     */
    public static CanWithdrawResponse canWithdraw(String token, float amount) {
        return api.canWithdraw(token, amount);
    }

    public static void withdraw(String token, float amount, final RestCallback<NewOperationResponse> restCallback) {
        api.withdraw(token, amount, restCallback);
    }

    public static void deposit(String token, float amount,
                               final RestCallback<NewDepositOperationResponse> restCallback) {
        api.deposit(token, amount, restCallback);
    }

    /**
     * Also synchronous, and it sends only the IBAN with no token, so a value can be checked before
     * saveIban stores it.
     */
    public static IbanValidResponse isValidIban(String iban) {
        return api.isValidIban(iban);
    }

    public static void applyCoupon(String token, String coupon, final RestCallback<StringResponse> restCallback) {
        api.applyCoupon(token, coupon, restCallback);
    }

    public static class WalletResponse extends BaseApiResponse {
        public Wallet wallet;
    }

    public static class TransactionsResponse extends BaseApiResponse {
        public int foundRows;
        public List<Transaction> transactions;
    }

    public static class TransactionResponse extends BaseApiResponse {
        public Transaction.Details transaction;
    }

    public static class CanWithdrawResponse extends BaseApiResponse {
        public boolean canWithdraw;
    }

    /**
     * idTransaction and hash are the pair that getTransaction needs to look up this operation
     * later.
     */
    public static class NewOperationResponse extends BaseApiResponse {
        public int idTransaction;
        public String hash;
        public Operation.Status status;
    }

    /**
     * A deposit response adds the vendor payment details on top of the new transaction's id, hash
     * and status.
     */
    public static class NewDepositOperationResponse extends NewOperationResponse {
        public PaymentVendor payment;
    }

    public static class IbanValidResponse extends BaseApiResponse {
        public boolean isValidIban;
    }
}
