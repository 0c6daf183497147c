package com.fenberen.auth;

import android.content.Context;
import android.text.TextUtils;

import com.fenberen.core.R;

/**
 * Checks user input for login and registration. Each check returns a report
 * {"true"|"false", message}; the message is shown to the user when the report is "false".
 */
public class AuthUtils {

	private final Context qContext;

	public AuthUtils(Context context) {
		qContext = context;
	}

	/**
	 * A null report counts as invalid. Only the exact string "true" in slot 0 passes; a different
	 * case such as "TRUE" fails.
	 */
	public static boolean checkAuthUtilsReportValid(String[] report) {
		return report != null && TextUtils.equals(report[0], "true");
	}

	/**
	 * The name is trimmed before it is matched against regex.
	 */
	public String[] validateUserName(String userName, String regex) {
		// A name of only whitespace gets the empty-field message, not the format message.
		if (TextUtils.isEmpty(userName) || userName.trim().length() == 0) {
			return new String[]{"false", qContext.getString(R.string.Login_FailedEmptyEmailOrPasswordDesc)};
		}
		if (!userName.trim().matches(regex)) {
			return new String[]{"false", qContext.getString(R.string.Login_InvalidUserName)};
		}
		return new String[]{"true", ""};
	}

	/**
	 * A null confirmPassword means there is no confirmation field; only the password is checked.
	 */
	public String[] validatePasswords(String password, String confirmPassword) {
		if (TextUtils.isEmpty(password) || password.trim().length() == 0) {
			return new String[]{"false", qContext.getString(R.string.Login_FailedEmptyEmailOrPasswordDesc)};
		}
		// Both values are trimmed before the compare, so "abc " matches " abc".
		if (confirmPassword != null && !password.trim().equals(confirmPassword.trim())) {
			return new String[]{"false", qContext.getString(R.string.Login_PasswordsDoNotMatch)};
		}
		return new String[]{"true", ""};
	}
}
