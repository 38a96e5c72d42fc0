/*
 * Provides the process-wide guard instance, timed by SystemClock.elapsedRealtime.
 */
@file:JvmName("BootLaunchGuardKt")

package info.velnonor.device.service

import android.os.SystemClock

internal val bootLaunchGuard = BootLaunchGuard(SystemClock::elapsedRealtime)
