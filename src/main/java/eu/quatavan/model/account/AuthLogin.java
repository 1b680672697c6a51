/*
 * Maps the login reply and the user profile nested inside it. AuthLogin carries loginStatus and a
 * UserData, which in turn holds vehicle, picture, rating, address, Facebook data and carnet
 * memberships. Fields carry @Key for the google-http-client parser, and @SerializedName where Gson
 * needs another JSON name. Every class is Serializable. UserAddress and CarnetOffice write their
 * LatLng point as a double array through custom stream fields.
 */
package eu.quatavan.model.account;

import com.google.android.gms.maps.model.LatLng;
import com.google.api.client.util.Key;
import com.google.gson.annotations.SerializedName;

import eu.quatavan.api.BaseApiResponse;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AuthLogin extends BaseApiResponse implements Serializable {
	public enum PictureStatus {
		@SerializedName("new")
		NEW,

		@SerializedName("active")
		ACTIVE,

		@SerializedName("deleted")
		DELETED;

		/**
		 * Yields the same lowercase strings as the SerializedName values; Locale.ROOT keeps the
		 * result the same in every device locale.
		 */
		@Override
		public String toString() {
			return name().toLowerCase(Locale.ROOT);
		}
	}

	public enum PictureSource {
		@SerializedName("user")
		USER,
		@SerializedName("facebook")
		FACEBOOK;

		@Override
		public String toString() {
			return name().toLowerCase(Locale.getDefault());
		}
	}

	public static class UserVehicle implements Serializable {

		private static final long serialVersionUID = 4455609318801583083L;

		@Key
		public int idUserVehicle;

		@Key
		public String mark;

		@Key
		public String model;

		@Key
		public int seats;

		@Key
		public String color;

		@Key
		public double consumption;

		@Key
		public String pictureUrl;

		@Key
		public String pictureStatus;
	}

	public static class UserPicture implements Serializable {

		private static final long serialVersionUID = -6927632612174286781L;

		@Key
		public PictureSource source;

		@Key
		public PictureStatus status;

		@Key
		public String idFile;

		@Key
		public String url;

	}

	public static class UserRating implements Serializable {

		private static final long serialVersionUID = -3277802832142725757L;

		/**
		 * The average and the per-star counts arrive as strings, not numbers.
		 */
		@Key
		public String avgRating;

		@Key
		public String noRatings;

		@Key
		public String noRatings1;

		@Key
		public String noRatings2;

		@Key
		public String noRatings3;

		@Key
		public String noRatings4;

		@Key
		public String noRatings5;
	}

	public static class UserData implements Serializable {

		private static final long serialVersionUID = 3155434750189305772L;

		// the app's login stores the user under "id"
		@Key
		@SerializedName(value = "idUser", alternate = "id")
		public int idUser;

		@Key
		public String email;

		@Key
		public String status;

		@Key
		public int nameVisible;

		@Key
		public String name;

		@Key
		public String login;

		@Key
		public String fullName;

		@Key
		public String shortName;

		@Key
		public String surname;

		@Key
		public String position;

		@Key
		public String pictureUrl;

		@Key
		public String aboutMe;

		@Key
		public UserVehicle vehicle;

		@Key
		public int age;

		@Key
		public int yBorn;

		@Key
		public UserAddress homeAddress;

		@Key
		public boolean registered;

		@Key
		public int idCountry;

		@Key
		public UserRating rating;

		@Key
		public UserPicture picture;

		@Key
		public boolean emailVerified;

		@Key
		public String phone;

		@Key
		public String prePhone;

		@Key
		public String fullPhone;

		@Key
		public boolean phoneVerified;

		@Key
		public boolean notifyVehicle;

		/**
		 * Map from an integer key to the carnet membership, with each entry carrying its offices,
		 * member status and partners.
		 */
		@Key
		public Map<Integer, AuthLogin.CarnetMembership> memberships;
		
		@Key
		public int fbFriendsNo;

		@Key
		public FbUserData fb;

	}

	public static class FbUserData implements Serializable {

		private static final long serialVersionUID = 4079334625273682288L;

		@Key
		public String id;

		@Key
		public int idUser;
	}

	public static class UserAddress implements Serializable {

		private static final long serialVersionUID = 6580699507928158742L;

		/**
		 * Replaces the default serialized form; the names here must match the ones used in
		 * writeObject and readObject, or putFields and readFields will fail.
		 */
		private static final ObjectStreamField[] serialPersistentFields = {
				new ObjectStreamField("pointCoords", double[].class),
				new ObjectStreamField("locationName", String.class),
				new ObjectStreamField("postCode", String.class),
				new ObjectStreamField("street", String.class),
				new ObjectStreamField("city", String.class),
				new ObjectStreamField("country", String.class),
				new ObjectStreamField("resultAddress", String.class),
				new ObjectStreamField("idCountry", int.class) };

		private void writeObject(ObjectOutputStream out) throws IOException {
			ObjectOutputStream.PutField fields = out.putFields();
			// The point is stored as [latitude, longitude], and a null point stays null.
			fields.put("pointCoords", point == null ? null : new double[] { point.latitude, point.longitude });
			fields.put("locationName", locationName);
			fields.put("postCode", postCode);
			fields.put("street", street);
			fields.put("city", city);
			fields.put("country", country);
			fields.put("resultAddress", resultAddress);
			fields.put("idCountry", idCountry);
			out.writeFields();
		}

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			ObjectInputStream.GetField fields = in.readFields();
			// A missing field reads as its given default, so a stream without a point gives null
			// here and one without idCountry gives 0.
			double[] coords = (double[]) fields.get("pointCoords", null);
			// Rebuilds the LatLng from index 0 as latitude and index 1 as longitude, the same
			// order writeObject uses.
			point = coords == null ? null : new LatLng(coords[0], coords[1]);
			locationName = (String) fields.get("locationName", null);
			postCode = (String) fields.get("postCode", null);
			street = (String) fields.get("street", null);
			city = (String) fields.get("city", null);
			country = (String) fields.get("country", null);
			resultAddress = (String) fields.get("resultAddress", null);
			idCountry = fields.get("idCountry", 0);
		}

		@Key
		public LatLng point;

		@Key
		public String locationName;

		@Key
		public String postCode;

		@Key
		public String street;

		@Key
		public String city;

		@Key
		public String country;

		@Key
		public String resultAddress;

		@Key
		public int idCountry;
	}

	public static class Carnet implements Serializable {

		private static final long serialVersionUID = 627902886713223539L;

		public enum CarnetType {
			OFFICE, UNIVERSITY
		};

		@Key
		public CarnetType type;

		/**
		 * The JSON key "id" is bound to idCarnet for both parsers.
		 */
		@Key("id")
		@SerializedName("id")
		public int idCarnet;

		@Key
		public String name;
		
		@Key
		public String hash;

		@Key
		public String iconUrl;
		
		@Key
		public String logoUrl;

		@Override
		public String toString() {
			// Any code that shows the carnet as text gets its name, or null if the name is unset.
			return name;
		}

	};

	public static class CarnetOffice implements Serializable {

		private static final long serialVersionUID = 5473880877905086517L;

		/**
		 * Same serialization scheme as UserAddress: the point goes out as a two-element double
		 * array next to the two strings.
		 */
		private static final ObjectStreamField[] serialPersistentFields = {
				new ObjectStreamField("pointCoords", double[].class),
				new ObjectStreamField("name", String.class),
				new ObjectStreamField("address", String.class) };

		private void writeObject(ObjectOutputStream out) throws IOException {
			ObjectOutputStream.PutField fields = out.putFields();
			fields.put("pointCoords", point == null ? null : new double[] { point.latitude, point.longitude });
			fields.put("name", name);
			fields.put("address", address);
			out.writeFields();
		}

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			ObjectInputStream.GetField fields = in.readFields();
			double[] coords = (double[]) fields.get("pointCoords", null);
			point = coords == null ? null : new LatLng(coords[0], coords[1]);
			name = (String) fields.get("name", null);
			address = (String) fields.get("address", null);
		}

		@Key
		public LatLng point;

		@Key
		public String name;

		@Key
		public String address;
	};

	public static class CarnetMember implements Serializable {

		private static final long serialVersionUID = 1092051941928174673L;

		@Key
		public String status;

		@Key
		public int idCarnetOffice;
	};

	/**
	 * A carnet together with its offices, this user's member record, and partner carnets, which
	 * are themselves memberships and can nest further.
	 */
	public static class CarnetMembership extends Carnet implements Serializable {

		private static final long serialVersionUID = -3333504828565794924L;

		@Key
		public List<CarnetOffice> offices;

		@Key
		public CarnetMember member;

		@Key
		public Map<Integer, CarnetMembership> partners;

		/**
		 * True only when the partner map exists and has at least one entry.
		 */
		public boolean hasParners() {
			return partners != null && partners.size() > 0;
		}
	}

	private static final String STATUS_SUCCESS="success";
	private static final String STATUS_ONLINE="online";

	private static final long serialVersionUID = -1767718830395951472L;

	@Key("userData")
	@SerializedName("userData")
	public UserData user;
	
	@Key
	public String loginStatus;

	/**
	 * @return true if login status is successful, false otherwise
	 */
	public boolean isLoginSuccess() {
		// Both "success" and "online" count as logged in, in any letter case; a null status gives
		// false.
		return loginStatus!=null && (loginStatus.equalsIgnoreCase(STATUS_SUCCESS)||loginStatus.equalsIgnoreCase(STATUS_ONLINE));
	}

}
