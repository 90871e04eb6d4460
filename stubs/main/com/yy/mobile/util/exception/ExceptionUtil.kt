// Stand-in for the maker's exception utility (not available here): writes the formatted error to
// the log.
package com.yy.mobile.util.exception

import com.yy.mobile.util.log.MLog

object ExceptionUtil {
    fun throwOrWriteLog(tag: String, format: String, vararg args: Any?) {
        MLog.error(tag, format, *args)
    }
}
