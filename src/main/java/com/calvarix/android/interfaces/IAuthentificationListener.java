/*
 * Callbacks for login success or failure, logout, and loading preference data.
 */
package com.calvarix.android.interfaces;

public interface IAuthentificationListener {
	public void loginSuccess();
	public void loginFailed();
	public void logoutSuccess();
	public void loadPreferencesData();
}
