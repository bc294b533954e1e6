/*
 * Builds one comma-separated line from ints, longs, floats, doubles and strings, and each append
 * returns the builder so calls can be chained. Values are written as they are, with no quoting, so
 * a string that contains a comma becomes two cells; for example, append(1).append("a").append(2.5)
 * gives "1,a,2.5".
 */
package com.symbol.rxlogger.main;

public class CSVBuilder
{
    private final String separator = ",";
    private StringBuilder builder;

    /**
     * True until the first append, so the first value has no separator in front of it and each
     * later one does.
     */
    Boolean empty = true;

    CSVBuilder()
    {
        builder = new StringBuilder();
    }

    public CSVBuilder append(int i) // int
    {
        if (!empty)
        {
            builder.append(separator);
        }
        else
        {
            empty = false;
        }
        builder.append(i);
        return this;
    }

    public CSVBuilder append(long l) // long
    {
        if (!empty)
        {
            builder.append(separator);
        }
        else
        {
            empty = false;
        }
        builder.append(l);
        return this;
    }

    public CSVBuilder append(String s) // String
    {
        if (!empty)
        {
            builder.append(separator);
        }
        else
        {
            empty = false;
        }
        builder.append(s);
        return this;
    }


    public CSVBuilder append(float f) // float
    {
        if (!empty)
        {
            builder.append(separator);
        }
        else
        {
            empty = false;
        }
        builder.append(f);
        return this;
    }

    public CSVBuilder append(double d) // double
    {
        if (!empty)
        {
            builder.append(separator);
        }
        else
        {
            empty = false;
        }
        builder.append(d);
        return this;
    }

    public String toString()
    {
        return builder.toString();
    }
}
