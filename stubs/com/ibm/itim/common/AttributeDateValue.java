// Stand-in for the host application server's class of the same name (the host's API is not served here).
package com.ibm.itim.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** A date attribute value; its text is LDAP generalized time in UTC, e.g. 20261223183000Z. */
public class AttributeDateValue {
    private final Date date;

    public AttributeDateValue(Date date) {
        this.date = date;
    }

    @Override
    public String toString() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
