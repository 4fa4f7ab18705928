package com.facebook;

/** Stand-in for Facebook Login's error (Facebook Login is not part of this project). */
public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
