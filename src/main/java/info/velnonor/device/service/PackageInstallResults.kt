/*
 * Bridges install session ids to the CompletableDeferreds that callers await. Register creates the
 * entry, deliver completes it from the broadcast, and remove drops it. Deliver never removes an
 * entry, so each caller must call remove with the same Deferred before that session id can be
 * registered again.
 */
package info.velnonor.device.service

import android.content.pm.PackageInstaller
import kotlinx.coroutines.CompletableDeferred

// インストールセッションごとの結果待受を管理する。
// 待受の登録・参照・削除はlockで同期する。
object PackageInstallResults {
    private data class Pending(
        val packageName: String,
        val result: CompletableDeferred<PackageInstallStatus>,
    )

    private val lock = Any()
    private val pending = mutableMapOf<Int, Pending>()

    // セッションの結果待受を登録し、結果を受け取るDeferredを返す。
    fun register(sessionId: Int, packageName: String): CompletableDeferred<PackageInstallStatus> {
        synchronized(lock) {
            // 同一セッションの結果を複数待機へ配送しないため、既存登録を拒否する。
            check(sessionId !in pending) { "An installation waiter already exists for session $sessionId" }
            return CompletableDeferred<PackageInstallStatus>()
                .also { result -> pending[sessionId] = Pending(packageName, result) }
        }
    }

    fun deliver(sessionId: Int, status: PackageInstallStatus): Boolean {
        // 未登録のセッションではfalseを返す。
        val registeredPending = synchronized(lock) { pending[sessionId] } ?: return false
        // パッケージ名が登録時と異なる結果は失敗として扱う。
        val resultStatus = status.takeUnless {
            // A null package name in the result counts as a match. Only a non-null, different name
            // is replaced by a STATUS_FAILURE_INVALID result.
            it.packageName != null && it.packageName != registeredPending.packageName
        } ?: run {
            PackageInstallStatus(
                status = PackageInstaller.STATUS_FAILURE_INVALID,
                packageName = status.packageName,
                message = "Installation result package does not match expected package ${registeredPending.packageName}.",
            )
        }
        // 既に完了済みの場合はfalseを返す。
        return registeredPending.result.complete(resultStatus)
    }

    fun remove(sessionId: Int, result: CompletableDeferred<PackageInstallStatus>) {
        synchronized(lock) {
            // 別の待受に置き換わっている場合は削除しない。
            if (pending[sessionId]?.result === result) pending.remove(sessionId)
        }
    }
}
