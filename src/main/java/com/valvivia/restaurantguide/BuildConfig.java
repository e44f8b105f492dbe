package com.valvivia.restaurantguide;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
