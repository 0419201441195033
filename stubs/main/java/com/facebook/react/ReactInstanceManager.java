// Stand-in for React Native's ReactInstanceManager: builds the React context from the host's packages
// (their native modules and view managers) and hands intents on to it. No JavaScript runs here.
package com.facebook.react;

import android.app.Application;
import android.content.Intent;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
    private final Application mApplication;
    private final List<ReactPackage> mPackages;
    private final String mJSMainModuleName;
    private final List<ViewManager> mViewManagers = new ArrayList<>();
    private ReactApplicationContext mCurrentReactContext;

    ReactInstanceManager(Application application, List<ReactPackage> packages, String jsMainModuleName) {
        mApplication = application;
        mPackages = packages;
        mJSMainModuleName = jsMainModuleName;
    }

    /** Makes the React context once, with each package's native modules and view managers. */
    public ReactContext createReactContext() {
        if (mCurrentReactContext == null) {
            ReactApplicationContext context = new ReactApplicationContext(mApplication);
            List<NativeModule> modules = new ArrayList<>();
            for (ReactPackage reactPackage : mPackages) {
                modules.addAll(reactPackage.createNativeModules(context));
                mViewManagers.addAll(reactPackage.createViewManagers(context));
            }
            context.setNativeModules(modules);
            mCurrentReactContext = context;
        }
        return mCurrentReactContext;
    }

    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    public List<ReactPackage> getPackages() {
        return mPackages;
    }

    public List<ViewManager> getViewManagers() {
        return mViewManagers;
    }

    public String getJSMainModuleName() {
        return mJSMainModuleName;
    }

    /** An intent that opened the app reaches JS as the "url" event when it carries a link. */
    public void onNewIntent(Intent intent) {
        // Takes any action and emits the bare link string; React Native emits only for VIEW or
        // NDEF intents, as a map.
        if (mCurrentReactContext != null && intent != null && intent.getData() != null) {
            mCurrentReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("url", intent.getData().toString());
        }
    }
}
