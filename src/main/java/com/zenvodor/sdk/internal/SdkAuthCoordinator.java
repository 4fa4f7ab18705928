/*
 * Turns a channel login result into the SDK's auth result. handleChannelLogin first forwards the
 * channel result to listeners, then completes at once on failure or runs performAuth on success.
 * performAuth completes locally for certain channel names and otherwise passes the result to
 * ZenvodorLogic.auth. completeAuthResult stores the result in UserManager and sets authSuccess
 * from its code. On success it also reports an analytics event and has a bound pay coordinator
 * process pending verify orders, and then it dispatches onAuthResult. Binding a pay coordinator is
 * optional, and without one that step is skipped.
 */
package com.zenvodor.sdk.internal;

import com.zenvodor.sdk.ZenvodorCode;
import com.zenvodor.sdk.ZenvodorLogic;
import com.zenvodor.sdk.ZenvodorSDK;
import com.zenvodor.sdk.callback.RAuth;
import com.zenvodor.sdk.manager.UserManager;
import com.zenvodor.sdk.params.SDKParams;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class SdkAuthCoordinator {
    private final SdkHost host;
    private final SdkCallbackDispatcher dispatcher;
    private SdkPayCoordinator payCoordinator;
    /**
     * Volatile so that isAuthSuccess callers on other threads see the latest value. It is
     * overwritten on every completeAuthResult, so a later failure resets it to false.
     */
    private volatile boolean authSuccess;

    public SdkAuthCoordinator(SdkHost host, SdkCallbackDispatcher dispatcher) {
        this.host = host;
        this.dispatcher = dispatcher;
    }

    public void bindPayCoordinator(SdkPayCoordinator payCoordinator) {
        this.payCoordinator = payCoordinator;
    }

    public boolean isAuthSuccess() {
        return authSuccess;
    }

    public void handleChannelLogin(RAuth result) {
        dispatcher.dispatchChannelLoginResult(result);
        if (result.getCode() != ZenvodorCode.ZENVODOR_STATUS_SUCCESS) {
            completeAuthResult(result);
            return;
        }
        performAuth(result);
    }

    public void completeAuthResult(RAuth result) {
        UserManager.getInstance().setAuth(result);
        authSuccess = result.getCode() == ZenvodorCode.ZENVODOR_STATUS_SUCCESS;
        if (authSuccess) {
            reportAuthEvent(result);
            // Read once into a local so that the null check and the call use the same reference.
            SdkPayCoordinator payCoordinator = this.payCoordinator;
            if (payCoordinator != null) {
                payCoordinator.processPendingVerifyOrders();
            }
        }
        // Listeners hear onAuthResult only after UserManager and authSuccess are updated, so they
        // can already read the new state.
        dispatcher.dispatchAuthResult(result);
    }

    private void reportAuthEvent(RAuth result) {
        // A null event, meaning no decodable payload with a uid, skips tracking entirely.
        String event = AuthAnalytics.eventName(result.getUidToken());
        if (event == null) {
            return;
        }
        Map<String, Object> props = new HashMap<>();
        String uid = result.getUid();
        if (uid != null && !uid.isEmpty()) {
            props.put("uid", uid);
        }
        props.put("isSuccess", true);
        String channel = result.getChannelName();
        // The channel name goes in as given, null included. A register event also copies it to
        // registerMethod, so channel "x" gives method "x" and registerMethod "x".
        props.put("method", channel);
        if ("register".equals(event)) {
            props.put("registerMethod", channel);
        }
        ZenvodorSDK.getInstance().trackEvent(event, props);
    }

    public boolean isAuthEnabled() {
        String url = getAuthUrl();
        // Both a null URL and an empty URL mean auth is disabled.
        return url != null && !url.isEmpty();
    }

    public String getAuthUrl() {
        SDKParams params = host.getSdkParams();
        // The URL is null when the host has no params or the params lack the auth_url key.
        if (params != null && params.contains("auth_url")) {
            return params.getString("auth_url");
        }
        return null;
    }

    private void performAuth(RAuth result) {
        String distChannel = host.getDistChannel();
        String pluginChannel = host.getPluginChannelName();
        // For these distribution or plugin channel names the result completes locally with no
        // server auth. completeAuthResult sets authSuccess again from the same code.
        if (Objects.equals(distChannel, "mirotro") || Objects.equals(distChannel, "sanxingOverseas")
                || Objects.equals(pluginChannel, "mirotro") || Objects.equals(pluginChannel, "sanxingOverseas")
                || Objects.equals(pluginChannel, "samsung")) {
            if (result.getCode() == ZenvodorCode.ZENVODOR_STATUS_SUCCESS) {
                authSuccess = true;
            }
            completeAuthResult(result);
            return;
        }
        // A result from the "mirotro" channel also completes locally, whatever the host channel is.
        if (Objects.equals(result.getChannelName(), "mirotro")) {
            if (result.getCode() == ZenvodorCode.ZENVODOR_STATUS_SUCCESS) {
                authSuccess = true;
            }
            completeAuthResult(result);
            return;
        }
        // The callback passed here is empty, so nothing in this class completes the result on this
        // path.
        ZenvodorLogic.getInstance().auth(result, response -> {
        });
    }
}
