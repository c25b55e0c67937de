package com.norsatra.clee.ShadowBLeUartPrototype;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

/**
 * An on-screen keypad drawn by a KeyboardView of the host's layout. It types into whichever
 * registered EditText has focus, in place of the system keyboard.
 */
public class CustomKeypad {

    private KeyboardView mKeyboardView;
    private Activity mHostActivity;

    private KeyboardView.OnKeyboardActionListener mOnKeyboardActionListener = new KeyboardView.OnKeyboardActionListener() {
        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            View focusCurrent = mHostActivity.getWindow().getCurrentFocus();
            if (!(focusCurrent instanceof EditText)) return;
            EditText edittext = (EditText) focusCurrent;
            Editable editable = edittext.getText();
            int start = edittext.getSelectionStart();
            // A key's code is the character it types; delete removes the one before the cursor.
            if (primaryCode == Keyboard.KEYCODE_DELETE) {
                if (start > 0) editable.delete(start - 1, start);
            } else {
                editable.insert(start, Character.toString((char) primaryCode));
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

    public CustomKeypad(Activity host, int viewid, int layoutid) {
        mHostActivity = host;
        mKeyboardView = mHostActivity.findViewById(viewid);
        mKeyboardView.setKeyboard(new Keyboard(mHostActivity, layoutid));
        mKeyboardView.setPreviewEnabled(false);
        mKeyboardView.setOnKeyboardActionListener(mOnKeyboardActionListener);
    }

    /**
     * The field takes its input from this keypad only. The keypad shows while the field has focus
     * or is tapped, and hides when the field loses focus.
     */
    public void registerEditText(int resid) {
        EditText edittext = mHostActivity.findViewById(resid);
        edittext.setShowSoftInputOnFocus(false);
        edittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mKeyboardView.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
            }
        });
        edittext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mKeyboardView.setVisibility(View.VISIBLE);
            }
        });
    }
}
