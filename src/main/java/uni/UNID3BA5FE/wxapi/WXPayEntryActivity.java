/*
 * Adds no members of its own; all its behaviour is inherited from the pay callback activity it
 * extends.
 */
package uni.UNID3BA5FE.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
