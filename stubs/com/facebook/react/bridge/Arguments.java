// Stand-in for React Native's Arguments: createMap gives a map kept in Java that holds what is put in it.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

public class Arguments {
    public static WritableMap createMap() {
        return new JavaMap();
    }

    private static class JavaMap extends LinkedHashMap<String, Object> implements WritableMap {
        public boolean hasKey(String name) { return containsKey(name); }
        public int getInt(String name) { return (Integer) get(name); }
        public String getString(String name) { return (String) get(name); }
        public boolean getBoolean(String name) { return (Boolean) get(name); }
        public void putString(String key, String value) { put(key, value); }
        public void putBoolean(String key, boolean value) { put(key, value); }
        public void putInt(String key, int value) { put(key, value); }
    }
}
