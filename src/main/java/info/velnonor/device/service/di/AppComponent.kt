/*
 * Dagger component for the application scope, built from AppModule with the Application bound
 * through its builder. Its inject methods fill the @Inject fields of the application, the main
 * activity, the configuration dialog and the service.
 */
package info.velnonor.device.service.di

import android.app.Application

import dagger.BindsInstance
import dagger.Component

import info.velnonor.device.service.DeviceServiceApplication
import info.velnonor.device.service.activity.MainActivity
import info.velnonor.device.service.activity.configuration.ConfigurationDialog
import info.velnonor.device.service.service.DeviceService

@AppScope
@Component(modules = [AppModule::class])
interface AppComponent {
    @Component.Builder
    interface Builder {
        /**
         * The Application passed here becomes injectable, and AppModule derives the Context from
         * it.
         */
        @BindsInstance
        fun application(application: Application): Builder

        fun build(): AppComponent
    }

    fun inject(deviceServiceApplication: DeviceServiceApplication)
    fun inject(mainActivity: MainActivity)
    fun inject(configurationDialog: ConfigurationDialog)
    fun inject(deviceService: DeviceService)
}
