/*
 * Build-wide constants: a development flag and two analytics keys; MixpanelIntegration.Init reads
 * MIXPANEL_ID.
 */
package com.jallefen.wos;

public class Settings {
    public static final boolean GAME_IS_DEV    = false;
    public static final String MIXPANEL_ID     = "YOUR_MIXPANEL_TOKEN";
    public static final String APPSFLYER_ID    = "YOUR_APPSFLYER_DEV_KEY";
}
