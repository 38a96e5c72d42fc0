/*
 * Lists the device types as a fixed set of named constants, with DEFAULT declared first.
 */
package info.velnonor.wb_tools.device

enum class DeviceType {
    DEFAULT,
    ALLSEE,
    AMINO,
    DEMO,
    ELO,
    GENERIC,
    GIADA,
    GIADA_JAHC,
    VESTEL,
    SONY,
    PHILIPS,
    QBIC,
    SHARP,
    HISENSE,
    PRODVX,
    BEELINK_GT_KING,
    HIKVISION,
}
