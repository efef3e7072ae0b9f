package com.ironsource.adapters.custom.crackletech;

public final class R {
    private R() {}
}
