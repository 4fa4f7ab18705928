package com.zenvodor.sdk.channel.mirotro;

/**
 * 渠道资源类
 */
public final class R {

    private R() {}
}
