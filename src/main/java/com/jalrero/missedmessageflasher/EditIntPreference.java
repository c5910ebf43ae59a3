/*
 * A text preference that stores its value as an int, checks it against a minInt to maxInt range
 * read from XML attributes and shows it with unitText as the summary. Input that is out of range
 * or unparsable is rejected with a toast, and the dialog reopens.
 */
package com.jalrero.missedmessageflasher;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.Toast;

public class EditIntPreference extends EditTextPreference {

    String unitText;

    int minValue, maxValue;

    public EditIntPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public EditIntPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);

    }

    /**
     * Attributes are read with no namespace; missing minInt and maxInt both default to 0, so the
     * range check then accepts only 0.
     */
    private void readAttributes(AttributeSet attrs) {
        unitText = attrs.getAttributeValue(null, "unitText");
        minValue = attrs.getAttributeIntValue(null, "minInt", 0);
        maxValue = attrs.getAttributeIntValue(null, "maxInt", 0);
    }

    private void updateSummary(String text) {
        setSummary(text + " " + unitText);
    }

    @Override
    public String getText() {
        // Reads the stored int directly, defaulting to 0, and refreshes the summary on every read.
        final String text = String.valueOf(getSharedPreferences().getInt(getKey(), 0));
        updateSummary(text);
        return text;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return String.valueOf(a.getInteger(index, 0));
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            EditText et = getEditText();
            et.setText(getText());
        } else {
            super.onSetInitialValue(restoreValue, defaultValue);
        }
    }

    @Override
    public void setText(String text) {
        // Unparsable text leaves -1, which fails the range check unless minValue is negative.
        int value = -1;
        try {
            value = Integer.parseInt(text);
        } catch (Exception e) {
            // do nothing
        }
        if (value >= minValue && value <= maxValue) {
            getSharedPreferences().edit().putInt(getKey(), value).commit();
            updateSummary(text);
        } else {
            Toast t = Toast.makeText(getContext(),
                    "Expecting value of " + minValue + " to " + maxValue + " " + unitText, Toast.LENGTH_LONG);
            t.getView().setBackgroundColor(0xf7bb4040);
            t.show();
            // Reopens the edit dialog so the value can be corrected.
            onClick();
        }
    }

}
