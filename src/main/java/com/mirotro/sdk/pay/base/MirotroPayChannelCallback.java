package com.mirotro.sdk.pay.base;

/**
 * How a pay channel class reports back to MirotroPayFactory: a code (0 is success), a message and
 * data, the JSON of MirotroPayChannelProxy.messageToJson.
 */
public interface MirotroPayChannelCallback {
    void InitCallback(int code, String message, String data);

    void GetProductListCallback(int code, String message, String data);

    void BuyCallback(int code, String message, String data);

    void ConsumeCallback(int code, String message, String data);
}
