package com.welrarel.sip;

/**
 * One operator account: AccountInfo(code, user, password, number, port). The operator code and
 * the number are not read by anything.
 */
public class AccountInfo {

	private String user;
	private String password;
	private String port;

	public AccountInfo(String code, String user, String password, String number, String port) {
		this.user = user;
		this.password = password;
		this.port = port;
	}

	public String getUserName() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public boolean isComplete() {
		return user != null && !user.isEmpty() && password != null && !password.isEmpty();
	}

	public boolean isPortValid() {
		try {
			int value = Integer.parseInt(port);
			return value >= 1 && value <= 65535;
		} catch (Exception e) {
			return false;
		}
	}
}
