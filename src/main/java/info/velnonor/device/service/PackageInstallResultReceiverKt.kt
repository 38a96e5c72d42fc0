@file:JvmName("PackageInstallResultReceiverKt")

package info.velnonor.device.service

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

// 戻り値: 受信したインストール結果。
@Throws(PackageInstallTimeoutException::class)
suspend fun awaitPackageInstallResult(
    sessionId: Int,
    packageName: String,
    result: CompletableDeferred<PackageInstallStatus>,
    timeoutMillis: Long,
): PackageInstallStatus {
    // 期限内に結果が届かない場合はPackageInstallTimeoutExceptionを投げる。
    return withTimeoutOrNull(timeoutMillis) { result.await() }
        ?: throw PackageInstallTimeoutException(sessionId, packageName, timeoutMillis)
}
