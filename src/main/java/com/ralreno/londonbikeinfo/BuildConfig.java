package com.ralreno.londonbikeinfo;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
