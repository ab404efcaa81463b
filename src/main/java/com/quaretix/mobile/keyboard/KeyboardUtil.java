/*
 * Gives the login panel a key layout on the activity's keyboard_view and types into one EditText.
 * Each key press goes to onKey. The delete key removes the character before the cursor, the done
 * key hides the view, and any other code is inserted at the cursor as one character. showKeyboard
 * and hideKeyboard only switch the view's visibility; GONE makes the hidden view give up its
 * space.
 */
package com.quaretix.mobile.keyboard;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import com.quaretix.mobile.R;

/**
 * The login panel's own keyboard: its keys edit the given field at the cursor.
 */
public class KeyboardUtil {

    private final KeyboardView keyboardView;
    private final EditText editText;

    public KeyboardUtil(Activity activity, Context context, EditText editText) {
        this.editText = editText;
        keyboardView = activity.findViewById(R.id.keyboard_view);
        // The view scales a keyboard to its width only when its size changes: keep the one it has.
        if (keyboardView.getKeyboard() == null) {
            keyboardView.setKeyboard(new Keyboard(context, R.xml.keyboard_login));
        }
        // Previews are off, so no popup shows the pressed key.
        keyboardView.setPreviewEnabled(false);
        // Instance field initialisers run before the constructor body, so listener is already set
        // here.
        keyboardView.setOnKeyboardActionListener(listener);
    }

    public void showKeyboard() {
        keyboardView.setVisibility(View.VISIBLE);
    }

    public void hideKeyboard() {
        keyboardView.setVisibility(View.GONE);
    }

    private final KeyboardView.OnKeyboardActionListener listener = new KeyboardView.OnKeyboardActionListener() {
        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            Editable text = editText.getText();
            int cursor = editText.getSelectionStart();
            if (primaryCode == Keyboard.KEYCODE_DELETE) {
                if (cursor > 0) {
                    // Example: with "1234" and the cursor at 4, "4" is deleted; with the cursor at
                    // 0, nothing changes.
                    text.delete(cursor - 1, cursor);
                }
            } else if (primaryCode == Keyboard.KEYCODE_DONE) {
                hideKeyboard();
            } else {
                // The key code is taken as the character itself; for example, code 55 inserts "7".
                text.insert(cursor, Character.toString((char) primaryCode));
            }
        }

        @Override
        public void onPress(int primaryCode) {
        }

        @Override
        public void onRelease(int primaryCode) {
        }

        @Override
        public void onText(CharSequence text) {
        }

        @Override
        public void swipeLeft() {
        }

        @Override
        public void swipeRight() {
        }

        @Override
        public void swipeDown() {
        }

        @Override
        public void swipeUp() {
        }
    };
}
