/*
 * Filters boot-time launch requests so that one boot triggers a single dispatch. BOOT_COMPLETED
 * runs once and records its time. A SONY_INITIAL_APP request within 60 seconds of that record is
 * dropped, and a null source always runs.
 */
package info.velnonor.device.service

internal class BootLaunchGuard(
    private val elapsedRealtime: () -> Long,
) {
    private var fallbackLaunchTime: Long? = null
    /**
     * Set after any sourced dispatch returns, so a later BOOT_COMPLETED is dropped even when the
     * first launch came from Initial App.
     */
    var hasRequestedLaunch = false
        private set

    // true: 判定を通過して実行した / false: 重複として破棄した
    fun request(
        source: BootLaunchSource?,
        dispatch: () -> Unit,
    ): Boolean {
        // 受信ソース以外から同じService起動経路に入った場合は判定しない。
        if (source == null) {
            // 未指定起動は受信ソースの判定を持たないため、重複判定の対象外として実行する。
            dispatch()
            return true
        }

        when (source) {
            BootLaunchSource.BOOT_COMPLETED -> {
                // 既に起動要求済みなら重複として破棄する。
                if (hasRequestedLaunch) return false
            }
            BootLaunchSource.SONY_INITIAL_APP -> {
                // 直前の代替起動が存続中なら重複として破棄する。受信時間が不明な場合は欠落より重複を許可する。
                val fallback = fallbackLaunchTime
                // 代替起動の期限判定は1回限りなので、評価前に状態を消費する。
                fallbackLaunchTime = null
                // For example, a launch recorded at 10_000 ms and a request at 50_000 ms gives
                // 40_000 < 60_000, so the request is dropped.
                if (fallback != null && elapsedRealtime() - fallback < INITIAL_APP_MATCH_WINDOW_MS) return false
            }
        }

        dispatch()
        // 判定済みとして扱うのはdispatchが正常復帰した場合だけ。例外時は次の受信で再試行する。
        hasRequestedLaunch = true

        // BOOT_COMPLETEDによる起動時刻を記録し、直後のInitial App起動を重複として判定できるようにする。
        if (source == BootLaunchSource.BOOT_COMPLETED) {
            fallbackLaunchTime = elapsedRealtime()
        }
        return true
    }

    private companion object {
        const val INITIAL_APP_MATCH_WINDOW_MS = 60_000L
    }
}
