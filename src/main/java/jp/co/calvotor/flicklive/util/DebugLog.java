/*
 * Static logging calls at v, d, i, w and e levels, each taking a tag and a message; every body is
 * empty, so each call does nothing.
 */
package jp.co.calvotor.flicklive.util;

public class DebugLog {
    private static final boolean ENABLE = false;

    public static final void v(final String tag, final String msg) {

    }

    public static final void d(final String tag, final String msg) {

    }

    public static final void i(final String tag, final String msg) {

    }

    public static final void w(final String tag, final String msg) {

    }

    public static final void e(final String tag, final String msg) {

    }
}
