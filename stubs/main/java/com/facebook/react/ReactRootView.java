// Stand-in for React Native's ReactRootView: the view a JS component renders into; here it starts the
// React context and keeps the component's name (no JavaScript renders in it).
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {
    private String mJSModuleName;

    public ReactRootView(Context context) {
        super(context);
    }

    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName, Bundle initialProperties) {
        mJSModuleName = moduleName;
        reactInstanceManager.createReactContext();
    }

    public String getJSModuleName() {
        return mJSModuleName;
    }
}
