package com.mirotro.sdk.android.MirotroPayV2.channel;

/**
 * Results of the pay channels, each tagged with the channel name (for example "CHANNEL_GOOGLE").
 * data is the channel's JSON {"code","message","data"}.
 */
public interface MirotroPayListener {
    void initCallback(String channel, int code, String data);

    void getProductListCallback(String channel, int code, String data);

    void buyCallback(String channel, int code, String data);

    void consumeCallback(String channel, int code, String data);
}
