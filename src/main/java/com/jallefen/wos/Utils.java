/*
 * Application subclass whose static fields hold process-wide push-notification data: sender ID,
 * last message details, a received flag and the registration ID.
 */
package com.jallefen.wos;

import android.app.Application;

public class Utils extends Application {
    
    public static String GCMSenderId = "Your sender ID";
    public static String notiTitle = "";
    public static String notiType = "";
    public static String notiMsg = "";
    public static String notiUrl = "";
    public static boolean notificationReceived = false;


    public static String registrationId = "";
}
