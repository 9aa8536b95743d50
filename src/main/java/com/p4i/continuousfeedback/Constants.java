/*
 * Insight type codes; NewInsightActivity stores the selected one on each insight.
 */
package com.p4i.continuousfeedback;

public class Constants {
    public static final int CONTINUE = 0;
    public static final int CONSIDER = 1;
    public static final int REQUEST = 2;
}
