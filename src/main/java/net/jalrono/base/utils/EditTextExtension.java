/*
 * Focuses an EditText and puts the caret after its last character.
 */
package net.jalrono.base.utils;

import android.support.annotation.NonNull;
import android.text.Editable;
import android.widget.EditText;

public final class EditTextExtension {

    public static void focus(@NonNull EditText edit) {
        edit.requestFocus();
        Editable text = edit.getText();
        if (text != null) {
            // A selection at the text length places the caret at the end.
            edit.setSelection(text.length());
        }
    }

    private EditTextExtension() {
    }

}
