/*
 * Attribute key that HttpServer puts on calls from loopback peers.
 */
@file:JvmName("HttpServerKt")

package info.velnonor.device.service.server

import io.ktor.util.AttributeKey

val LoopbackPeer = AttributeKey<Unit>("DeviceServiceLoopbackPeer")
