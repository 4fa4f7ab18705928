package com.facebook;

/** Stand-in for Facebook Login's result callback (Facebook Login is not part of this project). */
public interface FacebookCallback<T> {
    void onSuccess(T result);

    void onCancel();

    void onError(FacebookException error);
}
