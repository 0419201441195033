package com.facebook.react;

import com.BV.LinearGradient.LinearGradientPackage;

import java.util.ArrayList;
import java.util.Arrays;

import io.invertase.firebase.messaging.ReactNativeFirebaseMessagingPackage;

/**
 * The autolinked packages: generated from the app's native dependencies in a real build, written
 * plainly here with the library package that is in the tree and the messaging package PushService uses.
 */
public class PackageList {
    private final ReactNativeHost reactNativeHost;

    public PackageList(ReactNativeHost reactNativeHost) {
        this.reactNativeHost = reactNativeHost;
    }

    /**
     * A new mutable list on each call, so the caller may add its own packages, such as
     * BleBridgePackage.
     */
    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>(Arrays.<ReactPackage>asList(
                new LinearGradientPackage(),
                new ReactNativeFirebaseMessagingPackage()
        ));
    }
}
