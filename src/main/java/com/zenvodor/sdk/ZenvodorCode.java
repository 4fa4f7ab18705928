/*
 * Integer status codes for SDK results. 0 means success and 1 to 5 are general outcomes such as
 * failure, not initialized, not logged in, user cancel or uncertain payment. 1xx codes cover
 * parameter errors, 2xx network errors and -1 unknown errors.
 */
package com.zenvodor.sdk;

public class ZenvodorCode {
    public static final int ZENVODOR_STATUS_SUCCESS = 0;
    public static final int ZENVODOR_STATUS_FAILURE = 1;
    public static final int ZENVODOR_STATUS_NOT_INIT = 2;
    public static final int ZENVODOR_STATUS_NOT_LOGIN = 3;
    public static final int ZENVODOR_STATUS_USER_CANCEL = 4;
    public static final int ZENVODOR_STATUS_PAY_UNCERTAIN = 5;

    public static final int ZENVODOR_STATUS_PARAM_ERROR = 101;
    public static final int ZENVODOR_STATUS_PARAM_JSON_ERROR = 102;

    public static final int ZENVODOR_STATUS_NETWORK_ERROR = 200;
    public static final int ZENVODOR_STATUS_NETWORK_TIMEOUT = 201;

    public static final int ZENVODOR_STATUS_UNKNOWN_ERROR = -1;

}
