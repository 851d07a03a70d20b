package com.welrarel.auth;

import com.welrarel.error.DetailedStatusException;
import com.welrarel.error.StatusCodeException;
import com.welrarel.session.AppSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * The last sign-in answer that succeeded: key=value lines.
 */
public class AuthInfo {
    private static final AuthInfo instance = new AuthInfo();

    private volatile Map<String, String> values = new HashMap<String, String>();

    public static AuthInfo getInstance() {
        return instance;
    }

    /**
     * Keeps the answer and hands its tunnel values to AppSettings; a status other than 0 throws
     * (DetailedStatusException when the answer has a message) and keeps the previous answer.
     */
    public void setResponse(String text) throws StatusCodeException {
        Map<String, String> parsed = new HashMap<String, String>();
        for (String line : text.split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                parsed.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        int status;
        try {
            status = Integer.parseInt(parsed.get("status"));
        } catch (NumberFormatException e) {
            throw new StatusCodeException(AuthErrors.BAD_REPLY);
        }
        if (status != 0 && parsed.containsKey("message")) {
            throw new DetailedStatusException(status, parsed.get("message"));
        } else if (status != 0) {
            throw new StatusCodeException(status);
        }
        this.values = parsed;
        AppSettings.getInstance().setAnswer(parsed);
    }

    Map<String, String> getValues() {
        return this.values;
    }

    /** The account line of the status notification; "" before a sign-in. */
    public String getUser() {
        String user = this.values.get("user");
        return user == null ? "" : user;
    }

    /** The provider's own number; null before a sign-in. */
    public String getProvider() {
        return this.values.get("provider");
    }
}
