/*
 * Prompts for a confirm code in a dialog shown half a second after the activity starts, and
 * reports to the listener set through setCallback. Confirm passes the typed text to onMessage,
 * while Cancel or dismissing calls onAction, and each path then finishes the activity. setCallback
 * must run before the activity is created.
 */
package com.bravonor.lpa.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.widget.EditText
import com.bravonor.lpa.R

class ConfirmCodeDialogActivity : Activity() {
    private val handler = Handler()

    companion object {
        // Listener for the next dialog shown; the activity finishes at once when none is set.
        private var callback: UiListener? = null

        fun setCallback(listener: UiListener?) {
            callback = listener
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_confirm_dialog)
        // Captures the listener now, so a later setCallback call does not change which listener
        // this dialog reports to.
        val currentCallback = callback ?: run {
            finish()
            return
        }
        // If the activity is destroyed within these 500 ms, onDestroy drops this pending post.
        handler.postDelayed( {
            val text = EditText(this).also {
                it.hint = "Please input Confirm Code"
            }
            AlertDialog.Builder(this)
                .setView(text)
                .setPositiveButton(
                    "Confirm"
                ) { di, i ->
                    currentCallback.onMessage(text.text.toString())
                    this.finish()
                }
                .setNegativeButton("Cancel") { di, i ->
                    currentCallback.onAction()
                    this.finish()
                }.setOnCancelListener {
                    currentCallback.onAction()
                    this.finish()
                }
                .show()
        }, 500)
    }

    override fun onDestroy() {
        // A null token removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

}
