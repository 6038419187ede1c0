package de.dalvoza.ukoeln.tools;

import com.jcraft.jsch.UserInfo;

/**
 * Answers JSch with the password it is built with, accepts the host's key
 * (there is no known_hosts file) and has no passphrase.
 */
public class DummyUserInfo implements UserInfo {
	private String _password;

	public DummyUserInfo(String password) {
		_password = password;
	}

	public String getPassphrase() {
		return null;
	}

	public String getPassword() {
		return _password;
	}

	/**
	 * Returning true lets JSch go on and take the password from getPassword.
	 */
	public boolean promptPassword(String message) {
		return true;
	}

	/**
	 * False, since no key passphrase is ever offered.
	 */
	public boolean promptPassphrase(String message) {
		return false;
	}

	public boolean promptYesNo(String message) {
		return true;
	}

	public void showMessage(String message) {
		System.out.println(message);
	}
}
