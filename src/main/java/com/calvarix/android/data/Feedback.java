package com.calvarix.android.data;

/**
 * A user's feedback on a published briefing forecast, as forecast/addFeedback takes it.
 */
public class Feedback {

	private final int forecastId;
	private final int publisherForecastId;
	private final String feedback;

	public Feedback(int forecastId, int publisherForecastId, String feedback) {
		this.forecastId = forecastId;
		this.publisherForecastId = publisherForecastId;
		this.feedback = feedback;
	}

	public int getForecastId() {
		return forecastId;
	}

	public int getPublisherForecastId() {
		return publisherForecastId;
	}

	public String getFeedback() {
		return feedback;
	}
}
