/*
 * Lets an enum supply the display text that SpinnerAdapter shows for it.
 */
package info.velnonor.device.service.activity.configuration

interface SpinnerEnum {
    val value: String
}
