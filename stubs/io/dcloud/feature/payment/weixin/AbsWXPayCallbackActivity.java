/*
 * Plain stand-in for the uni-app payment feature's WeChat Pay callback activity: WeChat Pay is not
 * rebuilt, so the inherited handling takes the pay result and closes the page.
 */
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public abstract class AbsWXPayCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
