/*
 * Receives the installer's result broadcast, turns its extras into a PackageInstallStatus and
 * hands it to PackageInstallResults for the coroutine waiting on that session. A broadcast with
 * another action or without a session id is dropped, and a result that no waiter claims is only
 * logged.
 */
package info.velnonor.device.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import timber.log.Timber

class PackageInstallResultReceiver : BroadcastReceiver() {
    companion object {
        // インストール結果Broadcastのアクション名。
        fun action(context: Context) = context.packageName + ".INSTALL_COMPLETE"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // 想定外のアクションは無視する。
        if (intent.action != action(context)) return

        // 欠損値を持つ結果を受理すると対象セッションが不明になるため、不整合として退ける。
        val sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
        if (sessionId < 0) {
            // Treeが未登録の場合はログ出力を省く。
            if (Timber.treeCount > 0) {
                Timber.w("Received package installation result without a session ID.")
            }
            return
        }

        val result = PackageInstallStatus(
            status = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE,
            ),
            packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME),
            message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE),
        )
        // False means either that no waiter is registered for the session or that its Deferred was
        // already completed.
        val delivered = PackageInstallResults.deliver(sessionId, result)
        if (!delivered) {
            // 待受のない結果は無視し、警告のみ記録する。
            if (Timber.treeCount > 0) {
                Timber.w(
                    "Ignored installation result without an active waiter: session=%d, status=%d, package=%s, message=%s",
                    sessionId,
                    result.status,
                    result.packageName,
                    result.message,
                )
            }
        }
    }
}
