/*
 * Holds Gson-filled configuration in three nested types: link targets, calibration coefficients
 * with a version and type, and three lines of not-connected text. The static strings match the
 * field names of those nested types. SummaryData uses VERSION as the SharedPreferences key for the
 * calibration version, which defaults to 0. Apart from the two int constants, the static fields
 * are not final and can be reassigned at runtime.
 */
package com.calvarix.android.sensor_recieve_data;

@SuppressWarnings("unused")
public class SensorConfigData
{
	public static boolean DEBUG = false;

	/**
	 * DEFAULT_SAMPLE_RATE and MAX_FRAMES are both 44100, so MAX_FRAMES frames hold exactly one
	 * second of audio at the default rate.
	 */
	public static final int DEFAULT_SAMPLE_RATE = 44100;

	public static final int MAX_FRAMES = 44100;

	public static String VERSION = "version";

	public static String
			A = "a",
			B = "b",
			C = "c",
			D = "d",
			TYPE = "type";

	public static String
			SUPPORT = "support",
			DEVELOPER_INQUIRY = "developerInquiry",
			BECOME_RETAILER = "becomeRetailer",
			PREMIUM_PARTNERS = "premiumPartners",
			GET_WIND_METER = "getWindMeter";

	public static String
			NOT_CONNECTED_STRING_1 = "notConnectedLine1",
			NOT_CONNECTED_STRING_2 = "notConnectedLine2",
			NOT_CONNECTED_STRING_3 = "notConnectedLine3";

	private Urls urls;

	private Calibration calibration;

	private Text text;

	public Urls getUrls()
	{
		return urls;
	}

	public Calibration getCalibration()
	{
		return calibration;
	}

	public Text getText()
	{
		return text;
	}

	public static class Urls
	{
		private String support;

		private String getWindMeter;

		private String premiumPartners;

		private String developerInquiry;

		private String becomeRetailer;

		public String getGetWindMeter()
		{
			return getWindMeter;
		}

		public String getPremiumPartners()
		{
			return premiumPartners;
		}

		public String getDeveloperInquiry()
		{
			return developerInquiry;
		}

		public String getBecomeRetailer()
		{
			return becomeRetailer;
		}

		public String getSupport()
		{
			return support;
		}
	}

	public static class Calibration
	{
		/**
		 * These fields have only getters, so only Gson reflection gives them values; without a
		 * matching key they stay 0.
		 */
		private int version;

		private int type;

		private double a;

		private double b;

		private double c;

		private double d;

		public int getVersion()
		{
			return version;
		}

		public int getType()
		{
			return type;
		}

		public double getA()
		{
			return a;
		}

		public double getB()
		{
			return b;
		}

		public double getC()
		{
			return c;
		}

		public double getD()
		{
			return d;
		}
	}

	public static class Text
	{
		private String notConnectedLine1;

		private String notConnectedLine2;

		private String notConnectedLine3;

		public String getNotConnectedLine1()
		{
			return notConnectedLine1;
		}

		public String getNotConnectedLine2()
		{
			return notConnectedLine2;
		}

		public String getNotConnectedLine3()
		{
			return notConnectedLine3;
		}
	}
}
