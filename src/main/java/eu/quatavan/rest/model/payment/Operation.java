/*
 * Gson model of one payment operation as the server sends it; its Status enum ties each wire value
 * to an Android string resource used as a display label.
 */
package eu.quatavan.rest.model.payment;

import com.google.gson.annotations.SerializedName;

import eu.quatavan.R;
import eu.quatavan.rest.gson.SqlDateTime;
import eu.quatavan.rest.model.common.Currency;
import eu.quatavan.rest.model.common.Role;

public class Operation {

	public enum Status {
		@SerializedName("finished")
		FINISHED(R.string.payment_status_finished),
		@SerializedName("pending")
		PENDING(R.string.payment_status_pending),
		@SerializedName("cancelled")
		CANCELLED(R.string.payment_status_cancelled);

		private int mResId;

		Status(int resId) {
			mResId = resId;
		}

		public int getLabelResId() {
			return mResId;
		}

		/**
		 * Reads the SerializedName annotation on the constant's own enum field by reflection, so
		 * PENDING.toString() gives "pending", the same string Gson uses on the wire.
		 */
		@Override
		public String toString() {
			try {
				SerializedName serializedName =
					this.getClass().getDeclaredField(name()).getAnnotation(SerializedName.class);
				return serializedName.value();
			} catch (NoSuchFieldException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public int id;
	public String identifier;
	public String description;
	public Currency amount;
	public Status status;
	public SqlDateTime dtCreate;
	public SqlDateTime dtPerformance;
	Role role;
}
