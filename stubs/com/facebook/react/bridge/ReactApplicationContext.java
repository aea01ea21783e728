// Stand-in for React Native's ReactApplicationContext: the host hands in the JavaScript side's
// modules, and getJSModule returns the one that implements the interface asked for.
package com.facebook.react.bridge;

public class ReactApplicationContext {
    private final Object[] jsModules;

    public ReactApplicationContext(Object... jsModules) {
        this.jsModules = jsModules;
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        for (Object module : jsModules) {
            if (jsInterface.isInstance(module)) {
                return jsInterface.cast(module);
            }
        }
        throw new IllegalStateException("No JavaScript module " + jsInterface.getName());
    }
}
