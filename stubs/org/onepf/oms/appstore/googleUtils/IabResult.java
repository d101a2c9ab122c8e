// Stand-in for OpenIAB's IabResult: whether a billing call succeeded.
package org.onepf.oms.appstore.googleUtils;

public class IabResult {
	private final boolean success;

	public IabResult(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}

	public boolean isFailure() {
		return !success;
	}
}
