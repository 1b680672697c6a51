/*
 * Gson model of a transaction summary; Details adds the list of Operation records returned for a
 * single transaction.
 */
package eu.quatavan.rest.model.payment;

import eu.quatavan.rest.gson.SqlDateTime;
import eu.quatavan.rest.model.common.Currency;

import java.util.List;

public class Transaction {
	public int id;
	public String identifier;
	public String description;
	public Currency amount;
	public Operation.Status status;
	public SqlDateTime date;

	public static class Details extends Transaction {
		public List<Operation> operations;
	}
}
