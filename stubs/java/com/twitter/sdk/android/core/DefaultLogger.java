// Stand-in for Twitter Kit: DefaultLogger, the log level (android.util.Log) Twitter Kit logs at.
package com.twitter.sdk.android.core;

public class DefaultLogger {

    public final int level;

    public DefaultLogger(int level) {
        this.level = level;
    }
}
