package com.mirotro.sdk.android.MirotroPayV2;

/** The end of one Buy: code 0 when paid, else the failing step's code; ext is the Buy's ext. */
public class MirotroPayV2BuyResult {
    public int code;
    public String message;
    public String ext;

    public MirotroPayV2BuyResult(int code, String message, String ext) {
        this.code = code;
        this.message = message;
        this.ext = ext;
    }
}
