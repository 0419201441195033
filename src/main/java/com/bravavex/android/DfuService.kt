package com.bravavex.android

import android.app.Activity
import no.nordicsemi.android.dfu.DfuBaseService

/**
 * The app's Nordic DFU service: runs the firmware update that DeviceController.startDfu starts; its
 * notifications open MainActivity.
 */
class DfuService : DfuBaseService() {
    /**
     * DfuBaseService asks this for the activity that a tap on its notification opens.
     */
    override fun getNotificationTarget(): Class<out Activity> = MainActivity::class.java
}
