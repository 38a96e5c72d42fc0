/*
 * Dagger scope for bindings created once per AppComponent.
 */
package info.velnonor.device.service.di

import javax.inject.Scope

@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class AppScope
