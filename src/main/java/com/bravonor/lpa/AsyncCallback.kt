/*
 * Base class for asynchronous callbacks: a nullable result, plus optional error and progress
 * hooks.
 */
package com.bravonor.lpa

abstract class AsyncCallback<in T> {
    abstract fun onFinish(res: T?)

    open fun onError(code: Int, msg: String?) {}

    open fun onProgress(progress: Int, total: Int, msg: String?) {}
}
