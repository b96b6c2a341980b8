/*
 * Replacement (stubs/, see README) for the SpeedDialog library's dialog, which no registry serves:
 * a real Android dialog built in code with only what MainActivity calls (the input kind, type 2).
 */
package com.example.SpeedDialog.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.example.SpeedDialog.listener.OnInputDialogButtonClickListener;

public class SpeedDialog {
    /** The dialog kind with a text field. */
    public static final int INPUT = 2;

    private final Context context;
    private final int type;
    private Dialog dialog;
    private String title = "";
    private String sureText = "OK";
    private OnInputDialogButtonClickListener inputListener;

    public SpeedDialog(Context context, int type) {
        this.context = context;
        this.type = type;
    }

    public SpeedDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public SpeedDialog setSureText(String sureText) {
        this.sureText = sureText;
        return this;
    }

    public SpeedDialog setInputDialogSureClickListener(OnInputDialogButtonClickListener listener) {
        this.inputListener = listener;
        return this;
    }

    /** Shows the title, a password field (input kind) and the sure button, which closes the dialog. */
    public void show() {
        dialog = new Dialog(context);
        dialog.setTitle(title);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        if (type == INPUT) {
            content.addView(input);
        }
        Button sure = new Button(context);
        sure.setText(sureText);
        sure.setOnClickListener(view -> {
            if (inputListener != null) {
                inputListener.onClick(dialog, input.getText().toString());
            }
            dialog.dismiss();
        });
        content.addView(sure);
        dialog.setContentView(content);
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
