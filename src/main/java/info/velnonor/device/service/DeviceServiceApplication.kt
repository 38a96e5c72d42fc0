/*
 * Starts file logging when the process is created, and lazily builds the Dagger dependency graph
 * on first access with this application bound into it.
 */
package info.velnonor.device.service

import android.app.Application
import info.velnonor.device.service.di.AppComponent
import info.velnonor.device.service.di.DaggerAppComponent
import info.velnonor.log.Logging

@Suppress("unused")
class DeviceServiceApplication : Application() {
    companion object {
        const val LOG_FILE_NAME = "DeviceService.log"
    }

    val appComponent: AppComponent by lazy {
        DaggerAppComponent.builder()
            .application(this)
            .build()
    }

    override fun onCreate() {
        super.onCreate()
        Logging.initialize(this, true, LOG_FILE_NAME, "DEVICE_SERVICE")
    }
}
