/*
 * Adds no members of its own; all its behaviour is inherited from the callback activity it
 * extends.
 */
package uni.UNID3BA5FE.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
