/*
 * Text preference for an email address: the constructor gives the edit field from
 * SymbolTextPreference the email-address input variation.
 */
package com.symbol.rxlogger.main;

import android.content.Context;
import android.text.InputType;

class EmailPreference extends SymbolTextPreference
{
    public EmailPreference(Context c, Object obj, String value)
    {
        super(c, obj, value);
        getEditText().setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    }
    @Override
    public boolean validateInput(String input)
    {
        boolean valid = false;
        // TODO: Implement regex validation
        return valid;
    }
}
