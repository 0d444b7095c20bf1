/*
 * Declares four callbacks, each taking a message string, for logout, login, account binding and
 * real-name events.
 */
package com.privirix.qcsdk.misc;

public interface QCSDKCallback
{
	public void logoutCallback(String message);
	public void loginCallback(String message);
	public void bindAccountCallback(String message);
	public void realNameCallback(String message);
}
