/*
 * Unchecked exception for statistics failures; its two-argument constructor takes the cause first,
 * the reverse of RuntimeException's order.
 */
package com.norvonex.hadoop.bdfs.statistics;

public class StatsException  extends RuntimeException{

	private static final long serialVersionUID = 2L;

    public StatsException(String message) {
        super(message);
    }

    public StatsException(Throwable cause)
    {
        super(cause);
    }

    public StatsException(java.lang.Throwable cause, String message)
    {
        super(message, cause);
    }
}
