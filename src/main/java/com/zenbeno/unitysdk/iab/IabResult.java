/*
 * Pairs a billing response code with a readable message. isSuccess holds only for code 0, so every
 * other Play code and each of IabHelper's negative codes counts as a failure.
 */
package com.zenbeno.unitysdk.iab;

/**
 * The outcome of a billing call: Google Play's response code (0 OK), or one of IabHelper's own
 * negative codes. The message ends with the response as "(response: code:text)".
 */
public class IabResult {
	/**
	 * Indexed by Play's code, so 7 gives "Item already owned"; a code above 8, or a negative code
	 * IabHelper doesn't define, gives "Unknown".
	 */
	private static final String[] PLAY_RESPONSES = {"OK", "User canceled", "Service unavailable",
			"Billing unavailable", "Item unavailable", "Developer error", "Error", "Item already owned",
			"Item not owned"};

	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		// The helper's own codes are checked first. For example, (-1005, "Purchase cancelled")
		// gives the message "Purchase cancelled (response: -1005:User cancelled)".
		String text = response == IabHelper.ERROR_USER_CANCELLED ? "User cancelled"
				: response == IabHelper.ERROR_BAD_RESPONSE ? "Bad response"
				: response == IabHelper.ERROR_REMOTE_EXCEPTION ? "Remote exception"
				: response >= 0 && response < PLAY_RESPONSES.length ? PLAY_RESPONSES[response] : "Unknown";
		this.response = response;
		this.message = message + " (response: " + response + ":" + text + ")";
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return response == IabHelper.RESPONSE_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + message;
	}
}
