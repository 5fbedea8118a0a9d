package com.talbevel.jsaml.assertion;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
  * This class represents the SAML date/time format.  It is UCT based
  * (Greenwich Mean Time).
  */
  
public class SAML_UCTDateFormat {

    /**
     * The Z is a quoted literal, so parsed text must carry Z right after the seconds and is read
     * as GMT; numeric offsets are not accepted.
     */
    private static final String UCTformat = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    /**
     * One formatter is shared by all callers, and SimpleDateFormat is not thread-safe, so
     * concurrent calls need outside synchronisation.
     */
    private static SimpleDateFormat formatter = new SimpleDateFormat();
            
    static {
        formatter.applyPattern(UCTformat);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
    
    /**
      * Formats the date into the 
      * UCT format.
      *
      */
   
    public static String format(Date date) {
        return formatter.format(date);
    }
    
    /** 
      * Parses the incoming string according to 
      * its pattern and returns a Date object. 
      *
      */
      
    public static Date parse(String date) throws ParseException {
        // Leading and trailing whitespace is trimmed first; a null argument throws
        // NullPointerException.
        return formatter.parse(date.trim());
    }
}
