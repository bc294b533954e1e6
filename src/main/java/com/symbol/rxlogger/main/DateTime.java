package com.symbol.rxlogger.main;

import android.content.Context;
import android.os.Handler;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTime extends LogModule
{
    /**
     * Locale.US keeps the short-date, medium-time format the same whatever the device locale is.
     * Some runtimes put a comma between date and time, which would split the CSV cell, so it is
     * dropped.
     */
    private DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, Locale.US);

    public DateTime(Handler h, Context c)
    {
        super(h, c);
        CSVBuilder header = new CSVBuilder();
        header.append("Date/Time");
        setHeader(header.toString());
    }

    @Override
    public String collectData()
    {
        CSVBuilder logData = new CSVBuilder();   
        // The timestamp is taken when the row is collected.
        Date date = new Date();
        logData.append(df.format(date).replace(",", ""));
        return logData.toString();
    }
}
