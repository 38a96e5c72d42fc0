/*
 * Forwards log calls to Timber at six priority levels, with no tag, a String tag, or a Label whose
 * toString() becomes the tag. Message text arrives as a lambda that is built only when at least
 * one Timber tree is planted, so disabled logging does no string work. Tagged variants call
 * Timber.tag just before logging, because Timber's explicit tag applies only to the next log call
 * on the same thread. The Throwable-only overloads have no message to defer and skip the tree
 * check.
 */
package info.velnonor.log

import timber.log.Timber

/**
 * 独自のロガーです.
 * 標準のLogクラス同様に,
 * 通常ログに加えてタグを付与できるようにします
 */
object Logger {

    //region を普通ログ(タグなし)
    @JvmStatic
    fun verbose(t: Throwable? = null, message: () -> String) {
        // This guard keeps the lambda lazy. With no trees planted, message() is never invoked, so
        // costly string building inside it is skipped.
        if (Timber.treeCount > 0) {
            Timber.v(t, message())
        }
    }

    @JvmStatic
    fun debug(t: Throwable? = null, message: () -> String) {
        if (Timber.treeCount > 0) {
            Timber.d(t, message())
        }
    }

    @JvmStatic
    fun info(t: Throwable? = null, message: () -> String) {
        if (Timber.treeCount > 0) {
            Timber.i(t, message())
        }
    }

    @JvmStatic
    fun warn(t: Throwable? = null, message: () -> String) {
        if (Timber.treeCount > 0) {
            Timber.w(t, message())
        }
    }

    @JvmStatic
    fun error(t: Throwable? = null, message: () -> String) {
        if (Timber.treeCount > 0) {
            Timber.e(t, message())
        }
    }

    @JvmStatic
    fun wtf(t: Throwable? = null, message: () -> String) {
        if (Timber.treeCount > 0) {
            Timber.wtf(t, message())
        }
    }
//endregion

    //region ここから指定したタグ付き
    @JvmStatic
    fun tag(tag: String): Logger {
        // Sets a one-shot tag and returns the object so calls can chain, as in tag("X").debug {
        // ... }. The tag applies to whichever Timber log call comes next on this thread.
        Timber.tag(tag)
        return this
    }

    @JvmStatic
    fun verboseWithTag(tag: String, t: Throwable? = null, message: () -> String) {
        // Tagging and logging happen together inside the guard, so a tag is set only when a
        // message is logged right after it.
        if (Timber.treeCount > 0) {
            Timber.tag(tag).v(t, message())
        }
    }

    @JvmStatic
    fun debugWithTag(tag: String, t: Throwable? = null, message: () -> String) {
        if (Timber.treeCount > 0) {
            Timber.tag(tag).d(t, message())
        }
    }

    @JvmStatic
    fun infoWithTag(tag: String, t: Throwable? = null, message: () -> String) {
        if (Timber.treeCount > 0) {
            Timber.tag(tag).i(t, message())
        }
    }

    @JvmStatic
    fun warnWithTag(tag: String, t: Throwable? = null, message: () -> String) {
        if (Timber.treeCount > 0) {
            Timber.tag(tag).w(t, message())
        }
    }

    @JvmStatic
    fun errorWithTag(tag: String, t: Throwable? = null, message: () -> String) {
        if (Timber.treeCount > 0) {
            Timber.tag(tag).e(t, message())
        }
    }

    @JvmStatic
    fun wtfWithTag(tag: String, t: Throwable? = null, message: () -> String) {
        if (Timber.treeCount > 0) {
            Timber.tag(tag).wtf(t, message())
        }
    }
    //endregion

    //region ここから指定ラベル付き
    @JvmStatic
    fun verboseWithTag(tag: Label, t: Throwable? = null, message: () -> String) {
        // These match the String overloads, except the tag text comes from Label.toString(). It is
        // evaluated only when a tree is planted.
        if (Timber.treeCount > 0) {
            Timber.tag(tag.toString()).v(t, message())
        }
    }

    @JvmStatic
    fun debugWithTag(tag: Label, t: Throwable? = null, message: () -> String) {
        if (Timber.treeCount > 0) {
            Timber.tag(tag.toString()).d(t, message())
        }
    }

    @JvmStatic
    fun infoWithTag(tag: Label, t: Throwable? = null, message: () -> String) {
        if (Timber.treeCount > 0) {
            Timber.tag(tag.toString()).i(t, message())
        }
    }

    @JvmStatic
    fun warnWithTag(tag: Label, t: Throwable? = null, message: () -> String) {
        if (Timber.treeCount > 0) {
            Timber.tag(tag.toString()).w(t, message())
        }
    }

    @JvmStatic
    fun errorWithTag(tag: Label, t: Throwable? = null, message: () -> String) {
        if (Timber.treeCount > 0) {
            Timber.tag(tag.toString()).e(t, message())
        }
    }

    @JvmStatic
    fun wtfWithTag(tag: Label, t: Throwable? = null, message: () -> String) {
        if (Timber.treeCount > 0) {
            Timber.tag(tag.toString()).wtf(t, message())
        }
    }
    //endregion

    //region Throwableのみ(メッセージなし)
    @JvmStatic
    fun verbose(t: Throwable?) = Timber.v(t)

    /**
     * Calls that pass only a Throwable resolve to these overloads rather than the lambda forms,
     * and Timber logs the throwable as the entry.
     */
    @JvmStatic
    fun verboseWithTag(tag: String, t: Throwable?) = Timber.tag(tag).v(t)

    @JvmStatic
    fun verboseWithTag(tag: Label, t: Throwable?) = Timber.tag(tag.toString()).v(t)

    @JvmStatic
    fun debug(t: Throwable?) = Timber.d(t)

    @JvmStatic
    fun debugWithTag(tag: String, t: Throwable?) = Timber.tag(tag).d(t)

    @JvmStatic
    fun debugWithTag(tag: Label, t: Throwable?) = Timber.tag(tag.toString()).d(t)

    @JvmStatic
    fun info(t: Throwable?) = Timber.i(t)

    @JvmStatic
    fun infoWithTag(tag: String, t: Throwable?) = Timber.tag(tag).i(t)

    @JvmStatic
    fun infoWithTag(tag: Label, t: Throwable?) = Timber.tag(tag.toString()).i(t)

    @JvmStatic
    fun warn(t: Throwable?) = Timber.w(t)

    @JvmStatic
    fun warnWithTag(tag: String, t: Throwable?) = Timber.tag(tag).w(t)

    @JvmStatic
    fun warnWithTag(tag: Label, t: Throwable?) = Timber.tag(tag.toString()).w(t)

    @JvmStatic
    fun error(t: Throwable?) = Timber.e(t)

    @JvmStatic
    fun errorWithTag(tag: String, t: Throwable?) = Timber.tag(tag).e(t)

    @JvmStatic
    fun errorWithTag(tag: Label, t: Throwable?) = Timber.tag(tag.toString()).e(t)

    @JvmStatic
    fun wtf(t: Throwable?) = Timber.wtf(t)

    @JvmStatic
    fun wtfWithTag(tag: String, t: Throwable?) = Timber.tag(tag).wtf(t)

    /**
     * This pairs a Label tag with a Throwable at wtf (assert) priority. Like every Throwable-only
     * variant, it calls Timber without the treeCount check.
     */
    @JvmStatic
    fun wtfWithTag(tag: Label, t: Throwable?) = Timber.tag(tag.toString()).wtf(t)
    //endregion
}
