/*
 * Plain stand-in for the uni-app payment feature's WeChat sign-in callback activity: WeChat's SDK
 * is not rebuilt, so the inherited handling takes the callback and closes the page.
 */
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public abstract class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
