/*
 * Unchecked exception carrying the numeric error code of a failed API request.
 */
package net.jalrono.api;

public class ApiException extends RuntimeException {

    public final int errorCode;

    public ApiException(int errorCode) {
        this.errorCode = errorCode;
    }

}
