// Stand-in for React Native's ViewManager: this project makes none.
package com.facebook.react.uimanager;

public class ViewManager {
}
