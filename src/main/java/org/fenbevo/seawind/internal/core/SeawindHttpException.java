/*
 * Wraps an HTTP failure together with the structured error the server returned in its JSON body.
 * unwrap reads the "error" object from the failed request's response. When that object has a
 * positive code and a name, it returns a SeawindHttpException that keeps the original request,
 * status code and cause; otherwise it returns the exception it was given.
 */
package org.fenbevo.seawind.internal.core;

import org.json.JSONObject;
import org.fenbevo.core.net.http.HttpException;
import org.fenbevo.core.net.http.HttpRequest;

public class SeawindHttpException extends HttpException {

    /**
     * Sub-codes are an HTTP status times ten plus a digit, so this one is 4032 and the next one is
     * 4301.
     */
    public static final int FORBIDDEN_FOR_UNACTIVATED = 403 * 10 + 2;

    public static final int FORBIDDEN_BY_STORAGE_CAPACITY = 430 * 10 + 1;

    private static final long serialVersionUID = 3237129745059862848L;

    private int subCode;

    private String errorName;

    private String errorDescription;

    private JSONObject additionalData;

    public SeawindHttpException(HttpException cause, int subCode,
            String errorName, String errorDescription,
            JSONObject additionalData) {
        // The message is the original status followed by sub-code, name and description, e.g.
        // "<status> (4032 name: description)".
        super(cause.getRequest(), cause.getCode(), String.format(
                "%s (%s %s: %s)", cause.getStatus(), subCode, errorName,
                errorDescription), cause);
        this.subCode = subCode;
        this.errorName = errorName;
        this.errorDescription = errorDescription;
        this.additionalData = additionalData;
    }

    public int getSubCode() {
        return subCode;
    }

    public String getErrorName() {
        return errorName;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public JSONObject getAdditionalData() {
        return additionalData;
    }

    public static HttpException unwrap(HttpException e) {
        HttpRequest request = e.getRequest();
        if (request != null) {
            JSONObject data = request.getResponseAsJSON();
            if (data != null) {
                JSONObject errorInfo = data.optJSONObject("error");
                if (errorInfo != null) {
                    int subCode = errorInfo.optInt("code", 0);
                    String errorName = errorInfo.optString("name", null);
                    String errorDescription = errorInfo.optString(
                            "description", null);
                    // An error without a positive code or without a name is not wrapped, so
                    // callers get an HttpException in both cases.
                    if (subCode > 0 && errorName != null) {
                        return new SeawindHttpException(e, subCode, errorName,
                                errorDescription, errorInfo);
                    }
                }
            }
        }
        return e;
    }

}
