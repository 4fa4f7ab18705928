package com.zenvodor.demo.mirotro;

public final class R {
    private R() {}
}
