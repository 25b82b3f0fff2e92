/*
 * Receives WeChat payment results: onCreate builds an IWXAPI and passes the launching intent to
 * it, and the SDK reports the outcome through onResp. Each pay response's error code becomes a
 * status string sent to Unity through MainActivity.SendToUnity under "SendOrderToWeChatHandle",
 * along with a toast or a log line. Incoming requests are ignored.
 */
package com.welvebex.com.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.welvebex.com.MainActivity;
import com.welvebex.com.R;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("驾考S", "WXEntryActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        try{
            // If the SDK reports the intent as handled, the activity finishes; any exception is
            // only printed.
            if(api.handleIntent(getIntent(), this)) {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReq(BaseReq req) {}

    @Override
    public void onResp(BaseResp resp) {
        Log.d("驾考S", "支付返回： " + resp.toString());
        // Responses of other types are ignored. Pay outcomes map to "0" for success, "-1" for a
        // general error, "-2" for a user cancel, and "-3" for any other code.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            //  注意错误码
            switch (resp.errCode) {
                // Unlike the other branches, this one leaves the activity open after reporting.
                case BaseResp.ErrCode.ERR_OK:
                    MainActivity.SendToUnity("SendOrderToWeChatHandle", "0");
                    Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show();
                    break;
                case BaseResp.ErrCode.ERR_COMM:
                    MainActivity.SendToUnity("SendOrderToWeChatHandle", "-1");
                    Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    MainActivity.SendToUnity("SendOrderToWeChatHandle", "-2");
                    Toast.makeText(this, "支付取消", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                // Any unmatched code, for example ERR_AUTH_DENIED, also sets RESULT_CANCELED
                // before finishing.
                default:
                    MainActivity.SendToUnity("SendOrderToWeChatHandle", "-3");
                    Log.d("驾考S", "支付失败");
                    setResult(RESULT_CANCELED);
                    finish();
                    break;
            }
        }
    }
}
