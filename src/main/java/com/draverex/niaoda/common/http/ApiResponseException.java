/*
 * Unchecked exception carrying the decoded error envelope when the server answers with a non-zero
 * errCode.
 */
package com.draverex.niaoda.common.http;

public class ApiResponseException extends IllegalStateException {
    private ApiResponse<? extends Object> response;
    public ApiResponseException(ApiResponse<? extends Object> response) {
        this.response = response;
    }

    public ApiResponse<? extends Object> getResponse() {
        return response;
    }
}
