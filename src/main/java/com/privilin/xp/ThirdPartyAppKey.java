/*
 * Constants shared by the login code: app IDs for WeChat, Alipay and Weibo, the Weibo redirect URL
 * and the Alipay callback scheme.
 */
package com.privilin.xp;

public interface ThirdPartyAppKey {


    /**
     * app id
     */
    String WX_APP_ID = "YOUR_WX_APP_ID";
    String AP_APP_ID = "YOUR_AP_APP_ID";
    String WB_APP_KEY = "YOUR_WB_APP_KEY";

    String WB_REDIRECT_URL = "https://www.company.example/cloud/";
    String AP_SCHEME = "perkyloginback";

}
