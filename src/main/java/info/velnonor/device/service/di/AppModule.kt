/*
 * Supplies the application-wide objects: a Context taken from the Application, one OkHttpClient
 * that Retrofit reuses, a ToolBox with file and URL tools, a named Preferences store and an
 * inactivity monitor wired to a timeout watcher. Every provider is @AppScope, so each object is
 * created once per component and shared by all injection targets.
 */
package info.velnonor.device.service.di

import android.app.Application
import android.content.Context

import dagger.Module
import dagger.Provides

import info.velnonor.device.service.useractivity.SimpleTimeoutWatcher
import info.velnonor.device.service.useractivity.TimeoutWatcher
import info.velnonor.device.service.useractivity.UserInactivityMonitor
import info.velnonor.preferences.PreferencesFactoryImpl
import info.velnonor.preferences.library.Preferences
import info.velnonor.wb_tools.ToolBox
import info.velnonor.wb_tools.UrlTool
import info.velnonor.wb_tools.file.FileTool

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
object AppModule {
    @Provides
    @AppScope
    fun provideContext(application: Application): Context {
        return application.applicationContext
    }

    @Provides
    @AppScope
    fun provideRetrofit(okHttpClient: OkHttpClient): Retrofit =
        Retrofit.Builder()
            .baseUrl("http://device")
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

    @Provides
    @AppScope
    fun provideOkHttpClient(): OkHttpClient {
        // A connect attempt fails after 15 seconds, and reads and writes fail after 30. Redirects
        // are followed, including those between HTTP and HTTPS.
        return OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
    }

    @Provides
    @AppScope
    fun provideToolBox(context: Context): ToolBox {
        val fileTool = FileTool(context)
        val urlTool = UrlTool()

        val toolBoxBuilder = ToolBox.Builder()
        toolBoxBuilder.fileTool(fileTool)
        toolBoxBuilder.urlTool(urlTool)

        return toolBoxBuilder.build()
    }

    @Provides
    @AppScope
    fun providePreferences(context: Context): Preferences {
        // The store is opened under a fixed name, so all injected users read and write the same
        // values.
        return PreferencesFactoryImpl(context).createPreferences("DeviceService")
    }

    @Provides
    @AppScope
    fun provideTimeoutWatcher(): TimeoutWatcher {
        return SimpleTimeoutWatcher()
    }

    @Provides
    @AppScope
    fun provideUserInactivityMonitor(context: Context, timeoutWatcher: TimeoutWatcher): UserInactivityMonitor {
        return UserInactivityMonitor(context, timeoutWatcher)
    }
}
