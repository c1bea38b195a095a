/*
 * Holds shared Retrofit settings: a default timeout of 0.0 and logging set to LogLevel.NONE.
 */
package com.valdadex.constants;

import retrofit.RestAdapter;

/**
 * Default Retrofit client configurations
 */
public class RetrofitDefaults {
	
	public static final Double defaultTimeout = 0.0;
    public static final RestAdapter.LogLevel logLevel = RestAdapter.LogLevel.NONE;
}
