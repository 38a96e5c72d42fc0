/*
 * Extension that reports whether the fixed service package is the device owner.
 */
@file:JvmName("DevicePolicyManagerHolderKt")

package info.velnonor.device.service.deviceowner

import android.app.admin.DevicePolicyManager

fun DevicePolicyManager.isOwnerApp(): Boolean {
  return isDeviceOwnerApp("info.velnonor.device.service")
}
