package com.transsion.core.log;

import android.util.Log;

/**
 * Stand-in for the maker's logging library (not served): a small working replacement with only
 * the members this SDK calls. Writes through android.util.Log under the global tag while the log
 * switch is on; the head names the calling method, the border frames the message.
 */
public class ObjectLogUtils {

    private final Builder builder;

    private ObjectLogUtils(Builder builder) {
        this.builder = builder;
    }

    public Builder getBuilder() {
        return builder;
    }

    public void d(String msg) {
        log(Log.DEBUG, msg);
    }

    public void i(String msg) {
        log(Log.INFO, msg);
    }

    public void e(String msg) {
        log(Log.ERROR, msg);
    }

    private void log(int priority, String msg) {
        if (!builder.logSwitch) {
            return;
        }
        String text = String.valueOf(msg);
        if (builder.logHeadSwitch) {
            // [0] getStackTrace, [1] log, [2] d/i/e, [3] the caller
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            if (stack.length > 3) {
                StackTraceElement caller = stack[3];
                text = Thread.currentThread().getName() + ", " + caller.getClassName() + "."
                        + caller.getMethodName() + "(" + caller.getFileName() + ":"
                        + caller.getLineNumber() + ")\n" + text;
            }
        }
        if (builder.borderSwitch) {
            text = "┌────────\n│ " + text.replace("\n", "\n│ ") + "\n└────────";
        }
        Log.println(priority, builder.globalTag, text);
    }

    public static class Builder {
        private String globalTag = "";
        private boolean logHeadSwitch;
        private boolean borderSwitch;
        private boolean logSwitch = true;

        public Builder setGlobalTag(String globalTag) {
            this.globalTag = globalTag;
            return this;
        }

        public Builder setLogHeadSwitch(boolean logHeadSwitch) {
            this.logHeadSwitch = logHeadSwitch;
            return this;
        }

        public Builder setBorderSwitch(boolean borderSwitch) {
            this.borderSwitch = borderSwitch;
            return this;
        }

        public Builder setLogSwitch(boolean logSwitch) {
            this.logSwitch = logSwitch;
            return this;
        }

        public ObjectLogUtils create() {
            return new ObjectLogUtils(this);
        }
    }
}
