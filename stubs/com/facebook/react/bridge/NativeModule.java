// Stand-in for React Native's NativeModule: only what this project calls or implements.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    void onCatalystInstanceDestroy();
}
