/*
 * Process-wide static state: the service base address, plus subscription details that WebServices
 * fills in from server and purchase replies.
 */
package org.strongswan.android.utils;

public class Settings {
    public static String ServiceUrl = "https://service1.vpnapi.example/mobile/android";
    public static Integer TrialRemainingSeconds;
    public static Boolean HasSubscription = false;
    public static String SubscriptionId;
    public static String ProductId;
    public static String TransactionId;
    public static Integer Months;
    public static String SharedSecret;
}
