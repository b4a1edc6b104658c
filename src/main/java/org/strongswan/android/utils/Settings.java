package org.strongswan.android.utils;

public class Settings {
    public static Integer TrialRemainingSeconds;
    public static Boolean HasSubscription = false;
    public static String SubscriptionId;
    public static String ProductId;
    public static String TransactionId;
    public static Integer Months;
    public static String SharedSecret;
}
