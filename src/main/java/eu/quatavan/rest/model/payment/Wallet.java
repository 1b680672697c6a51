/*
 * Gson model of a wallet as returned by PaymentApi.getWallet, with amounts as Currency values.
 */
package eu.quatavan.rest.model.payment;

import eu.quatavan.rest.model.common.Currency;

public class Wallet {
	public String token;
	public boolean canWithdraw;

	public int id;
	public String iban;
	public String ibanMasked;
	public Currency balance;
	public Currency locks;
}
