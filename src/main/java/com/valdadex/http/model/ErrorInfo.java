package com.valdadex.http.model;

/**
 * The error body that the API server sends with a failed request.
 */
public class ErrorInfo {
    private String errorType;
    private String errorMessage;

    public String getErrorType() {
        return errorType;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
