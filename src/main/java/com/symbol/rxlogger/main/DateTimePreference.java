/*
 * Text preference whose edit field uses the date-time input type, so the date and time keyboard is
 * shown while editing.
 */
package com.symbol.rxlogger.main;

import android.content.Context;
import android.text.InputType;

class DateTimePreference extends SymbolTextPreference
{
    public DateTimePreference(Context c, Object obj, String value)
    {
        super(c, obj, value);
        getEditText().setInputType(InputType.TYPE_CLASS_DATETIME);
    }
    @Override
    public boolean validateInput(String input)
    {
        boolean valid = false;
        // TODO: Implement validation
        return valid;
    }
}
