/*
 * Keeps a static reference to the running application, set in onCreate, so code without a Context
 * can reach it; getInstance returns null until onCreate has run.
 */
package com.ixlerel.dev9333.app1051329;

import android.app.Application;

/**
 * The application; {@link #getInstance()} hands the running instance to code that has no Context of its own.
 */
public class AndromoApplication extends Application {
    private static AndromoApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static AndromoApplication getInstance() {
        return instance;
    }
}
