/*
 * Replacement (stubs/, see README) for the SpeedDialog library's listener, which no registry serves:
 * written from MainActivity's call, not from the library.
 */
package com.example.SpeedDialog.listener;

import android.app.Dialog;

public interface OnInputDialogButtonClickListener {
    /** The sure button of an input dialog was pressed with this text in its field. */
    void onClick(Dialog dialog, String text);
}
