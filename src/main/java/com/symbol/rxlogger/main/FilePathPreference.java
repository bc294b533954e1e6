package com.symbol.rxlogger.main;

import android.content.Context;
import android.text.InputType;
import android.util.Log;

import java.io.File;

/**
 * Accepts a path that already exists and is writable. Otherwise it walks down from the root and
 * accepts the path if a writable directory is reached before a missing component.
 */
class FilePathPreference extends SymbolTextPreference
{
    public FilePathPreference(Context c, Object obj, String value)
    {
        super(c, obj, value);
        getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
   }
    @Override
    public boolean validateInput(String input)
    {
        boolean valid = false;
        
        // Null or empty input is always invalid.
        if ((input != null) && (input.length() > 0))
        {
            try
            {
                // The '..' check below applies only to paths that are not already existing and
                // writable.
                File targetFS = new File(input);
                // If the supplied path already exists and is writable, then we can 
                // Short circuit our validation.
                if (targetFS.exists() && targetFS.canWrite())
                {
                    valid = true;
                    Log.d("InputVal", "Base path already exists and is writable.");
                }
                else
                {
                    // Check for path traversals
                    if (input.matches(".*\\.{2}.*"))
                    {
                        valid = false;
                        Log.w("InputVal", "Path contains '..'");
                        return false;
                    }
                    // Walk the path until we find a directory that is writable
                    // If we hit the top and none are writable, then the path is invalid.
                    String wip = targetFS.getCanonicalPath().substring(0,1);
                    // Starts from "/" for an absolute canonical path, so the rebuilt prefixes stay
                    // absolute. For example, "/sdcard/logs/new" tries "/sdcard", then
                    // "/sdcard/logs", and so on.
                    if (! wip.equals(File.separator))
                    {
                        wip = "";
                    }
                    
                    // The leading separator yields an empty first element. The length check skips
                    // it.
                    String[] filesys = targetFS.getCanonicalPath().split(File.separator);
                    // Stops at the first writable directory. If "/sdcard" is writable,
                    // "/sdcard/a/b" is valid even when a and b do not exist.
                    for (int i = 0; i < filesys.length && !valid; i++)
                    {
                        if (filesys[i].length() > 0)
                        {
                            wip += filesys[i];
                            File f = new File(wip);
                            // Is it a valid writable path?
                            if (f.isDirectory())
                            {
                                valid |= f.canWrite();
                            }
                            else if (!f.isFile() && !f.exists())
                            {
                                // Found a non-existent directory with no writable
                                // directory above it, so the path is invalid.
                                f.getCanonicalPath();
                                // A missing component ends the walk as invalid. An existing file
                                // in the middle of the path is passed over.
                                valid = false; // Should already be false.
                                Log.i("InputVal", "Found non existant dir. Writable?"+ valid);
                                break;
                            }
                            wip += File.separator;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Catch all, single fail
                valid = false;
            }
        }
        // Any exception, such as one from getCanonicalPath, leaves the input invalid.
        return valid;
    }
    @Override
    public String  getInvalidMessage()
    {
        return "Entry must be a valid, writable filesystem path.";
    }
}
