/*
 * Numeric text preference: the edit field takes only digits and is capped at the digit count of
 * Integer.MAX_VALUE, and validateInput accepts the text only if it parses as an int.
 */
package com.symbol.rxlogger.main;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;

class IntegerPreference extends SymbolTextPreference
{
    public IntegerPreference(Context c, Object obj, String value)
    {
        super(c, obj, value);
        getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        // "2147483647" has 10 characters, so the cap is 10; an entry such as 9999999999 fits the
        // cap but fails parseInt and is rejected.
        String maxInts = Integer.toString(Integer.MAX_VALUE);
        getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxInts.length())} );
    }
    @Override
    public boolean validateInput(String input)
    {
        boolean valid = false;
        // Null or empty input is rejected without trying to parse it.
        if ((input != null) && (input.length() > 0))
        {
            try
            {
                // Anything that does not parse as an int is invalid.
                Integer.parseInt(input);
                valid = true;
            }
            catch (Exception e)
            {
            }
        }
        return valid;
    }
}
