/*
 * The device admin receiver that DevicePolicyManagerHolder.adminComponent names; holding device
 * owner rights through it lets the policy calls succeed.
 */
package info.velnonor.device.service.deviceowner

import android.app.admin.DeviceAdminReceiver

class WbAdminReceiver : DeviceAdminReceiver()
