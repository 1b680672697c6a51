/*
 * Parsed reservation reply with its number, description, status, expiry, passenger and driver,
 * plus the partial route between two points. Nested types describe users with ratings and route
 * ends with a point, a position, a time and an address. Helper methods turn the expiry into a
 * Date, a point into SdkLonLat, and an address into a plain or HTML string.
 */
package eu.quatavan.sdk.api.response;

import com.google.api.client.util.Key;

import eu.quatavan.sdk.model.SdkLonLat;
import eu.quatavan.sdk.util.Utility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReservationResponse extends BaseApiResponse
{
	private static final long serialVersionUID = -1399963448682864L;

	@Key
	public int				idReservation;

	@Key
	public String			reservationNo;

	@Key
	public String			description;

	@Key
	public int				rooms;

	@Key
	public String			status;

	/**
	 * Seconds, per getExpirationDate; 0 means no expiry is set.
	 */
	@Key
	public long				expirationTime;

	@Key
	public User				passenger;

	@Key
	public User				driver;

	@Key
	public Partial			partial;

	public ReservationResponse()
	{}

	public Date getExpirationDate()
	{
		// A parsed 0 means no expiry and yields null rather than the epoch.
		if (this.expirationTime == 0)
		{
			return null;
		}

		// Multiplying by 1000 converts seconds to milliseconds: 1500 becomes Date(1500000). The
		// multiplication is done in long, so it does not overflow int.
		return new Date(this.expirationTime * 1000);
	}

	public static class User implements Serializable
	{
		private static final long	serialVersionUID	= 3367690945213196370L;

		@Key
		public int					idUser;
		@Key
		public String				name;
		@Key
		public String				surname;
		@Key
		public String				shortName;
		@Key
		public int					age;
		@Key
		public String				email;
		@Key
		public String				phone;
		@Key
		public int					phoneVerified;
		@Key
		public String				prePhone;
		@Key
		public Rating				rating;
		@Key
		public String				pictureUrl;

		public User()
		{}

	}

	public static class Partial implements Serializable
	{
		private static final long	serialVersionUID	= 7000421250270402425L;

		@Key
		public PartialAddress		from;
		@Key
		public PartialAddress		to;
		@Key
		public int					distance;
		@Key
		public int					duration;
		@Key
		public float				price;
		@Key
		public String				currency;
		@Key
		public int					detour;
		@Key
		public int					isEntire;

		public Partial()
		{}
	}

	public static class PartialAddress implements Serializable
	{
		private static final long	serialVersionUID	= -6197855095479225809L;

		@Key
		public Point				point;
		@Key
		public double				position;
		@Key
		public long					time;
		@Key
		public Address				address;

		public PartialAddress()
		{}

		/**
		 * Needs point to be set; SdkLonLat takes longitude first, then latitude.
		 */
		public SdkLonLat getLocation()
		{
			return new SdkLonLat(this.point.lon, this.point.lat);
		}
	}

	public static class Address implements Serializable
	{
		private static final long	serialVersionUID	= 50476545435L;

		@Key
		public int					idAddress;
		@Key
		public String				street;
		@Key
		public String				city;
		@Key
		public String				country;
		@Key
		public int					idCountry;
		@Key
		public String				postCode;
		@Key
		public String				locationName;
		/**
		 * A plain string here, unlike PartialAddress.point, which is parsed into Point.
		 */
		@Key
		public String				point;

		public Address()
		{}

		/**
		 * Skips null or empty parts and joins the rest with ", "; with only city "A" and country
		 * "B" set, the result is "A, B".
		 */
		public String getAddress()
		{
			List<String> parts = new ArrayList<String>();

			if (!Utility.isNullOrEmpty(this.street))
			{
				parts.add(this.street);
			}
			if (!Utility.isNullOrEmpty(this.city))
			{
				parts.add(this.city);
			}
			if (!Utility.isNullOrEmpty(this.country))
			{
				parts.add(this.country);
			}

			return Utility.implode(", ", parts.toArray());
		}

		/**
		 * Same order and skipping as getAddress, but the city is wrapped in bold and big tags for
		 * HTML display.
		 */
		public String getAddressHtml()
		{
			List<String> parts = new ArrayList<String>();

			if (!Utility.isNullOrEmpty(this.street))
			{
				parts.add(this.street);
			}
			if (!Utility.isNullOrEmpty(this.city))
			{
				parts.add("<b><big>" + this.city + "</big></b>");
			}
			if (!Utility.isNullOrEmpty(this.country))
			{
				parts.add(this.country);
			}

			return Utility.implode(", ", parts.toArray());
		}
	}

	public static class Point implements Serializable
	{
		private static final long	serialVersionUID	= 7452467635630622580L;

		@Key
		public double				lon;
		@Key
		public double				lat;

		public Point()
		{}

	}

	public static class Rating implements Serializable
	{
		private static final long	serialVersionUID	= 2097195413617404276L;

		@Key
		public float				avgRating;
		@Key
		public int					noRatings;
		@Key
		public int					noRatings1;
		@Key
		public int					noRatings2;
		@Key
		public int					noRatings3;
		@Key
		public int					noRatings4;
		@Key
		public int					noRatings5;

		public Rating()
		{}
	}
}
