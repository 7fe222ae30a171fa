/*
 * Stand-in for the in-app billing helper's result (see IabHelper).
 */
package com.lanvodor.traintimes.billing;

public class IabResult {
	int response;
	String message;

	public IabResult(int response, String message) {
		this.response = response;
		// The message is kept as given; the real result appends the response code's description.
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response: " + response + ")";
	}
}
