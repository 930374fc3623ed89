package com.sollanex.hollo.bookreader;

public final class BuildConfig {
}
