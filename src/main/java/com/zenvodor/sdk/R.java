package com.zenvodor.sdk;

public final class R {
    private R() {}
}
