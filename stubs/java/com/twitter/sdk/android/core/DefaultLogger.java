// Stand-in for Twitter Kit: DefaultLogger, the log level (android.util.Log) Twitter Kit logs at; the stand-in logs nothing.
package com.twitter.sdk.android.core;

public class DefaultLogger {

    public DefaultLogger(int level) {
    }
}
