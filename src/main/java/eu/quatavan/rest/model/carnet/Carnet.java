/*
 * Gson-mapped carnet records. The type and login-mode enums read lowercase JSON strings. Details
 * adds offices and partner ids and derives a default Visibility from the type and the partners.
 * CarnetComparator orders carnets by priority first and then by id.
 */
package eu.quatavan.rest.model.carnet;

import com.google.gson.annotations.SerializedName;

import eu.quatavan.rest.model.common.Address;
import eu.quatavan.rest.model.route.Visibility;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

public class Carnet implements Serializable {

	public enum Type {
		@SerializedName("office")
		OFFICE,
		@SerializedName("university")
		UNIVERSITY;
	}

	public enum LoginMode {
		@SerializedName("internal")
		INTERNAL,
		@SerializedName("external")
		EXTERNAL
	}

	private static final long serialVersionUID = -7192950900554669493L;

	@SerializedName("id")
	public int idCarnet;

	public Type type;
	public String name;
	public String nameGenitive;
	public String iconUrl;
	public String logoUrl;
	public LoginMode loginMode;
	public String loginUrl;
	public String hash;
	public String ref;
	public Integer priority;

	public boolean isCompany() {
		return type == Type.OFFICE;
	}

	public boolean isUniversity() {
		return type == Type.UNIVERSITY;
	}

	public static class Details extends Carnet {

		public List<Office> offices;

		public List<Integer> partners;

		public boolean hasPartners() {
			return partners != null && partners.size() > 0;
		}

		private int userOffice;
		private int mainOffice;

		/**
		 * userOffice and mainOffice are positions in the offices list, not office ids. The list
		 * must be non-null and the position in range, otherwise get throws.
		 */
		public Office getUserOffice() {
			return offices.get(userOffice);
		}

		public Office getMainOffice() {
			return offices.get(mainOffice);
		}

		/**
		 * Default visibility for this carnet, depending on its type and partners.
		 */
		public Visibility getDefaultVisibility() {
			// A null type makes the switch throw a NullPointerException. OFFICE yields
			// CARNET_AND_PARTNERS only when the partner list is non-empty.
			switch (type) {
				case OFFICE:
					if (hasPartners()) {
						return Visibility.CARNET_AND_PARTNERS;
					}
					else {
						return Visibility.CARNET_ONLY;
					}
				case UNIVERSITY:
					return Visibility.ALL;
			}

			throw new IllegalArgumentException("Wrong carnet type");
		}

	}

	public static class Office {
		@SerializedName("id")
		public int idOffice;
		public int idCarnet;
		public Address address;
	}

	public static class CarnetComparator implements Comparator<Carnet> {

		private static final int PRIORITY_FACTOR = 1000000;

		@Override
		public int compare(Carnet lhs, Carnet rhs) {
			int lv = getValue(lhs);
			int rv = getValue(rhs);
			if (lv == rv) {
				return 0;
			}
			return (lv < rv) ? 1 : -1;
		}

		/**
		 * Priority outweighs id. For example, id 5 with priority 1 gives -5 + 1000000 = 999995,
		 * while id 3 without priority gives -3. Without priority, id 3 (-3) beats id 5 (-5), so
		 * lower ids come first.
		 */
		public int getValue(Carnet c) {
			int n = -c.idCarnet;
			if (c.priority != null) {
				n += (c.priority * PRIORITY_FACTOR);
			}
			return n;
		}

	}

	@Override
	public String toString() {
		return name;
	}

}
