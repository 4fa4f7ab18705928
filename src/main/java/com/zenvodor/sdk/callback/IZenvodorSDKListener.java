/*
 * Receives each SDK outcome as a result object: RInit for init; RAuth for login, auth and user
 * info; RPay for payment; and the base RBase type for everything else.
 */
package com.zenvodor.sdk.callback;

/**
 * SDK回调监听
 */
public interface IZenvodorSDKListener {
    void onInitResult(RInit result);

    void onChannelLoginResult(RAuth result);

    void onAuthResult(RAuth result);

    void onChannelUserInfo(RAuth result);

    void onPayResult(RPay result);

    void onExit(RBase result);

    void onLogout(RBase result);

    void onCheckForUpdates(RBase result);

    void onQueryAntiAddiction(RBase result);

    void onError(RBase result);

    void onTimeOutResult(RBase result);

    void onGuestLoginEvent();
}
