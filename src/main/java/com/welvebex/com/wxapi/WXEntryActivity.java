/*
 * Receives callbacks from the WeChat app after a login or share: onCreate builds an IWXAPI and
 * passes the launching intent to it, and the SDK then calls onReq for requests coming from WeChat
 * or onResp for results of calls this app made. A successful login response hands its auth code to
 * MainActivity.Post_Get_Token. Other outcomes show a toast or a log line, and every path in onReq
 * and onResp ends the activity with finish().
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
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("驾考S", "WXEntryActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        //一定要有，接受回调函数的意图
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        try {
            if (api.handleIntent(getIntent(), this)) {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        Log.d("驾考S", "onReq");
        // Only the two message commands show a toast. Any other request type skips the switch, and
        // the activity finishes either way.
        switch (req.getType()) {
            case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX://发起微信
                Toast.makeText(this, "从微信得到消息 ： " + req.openId, Toast.LENGTH_LONG).show();
                finish();
                break;
            case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX://微信发来的消息
                Toast.makeText(this, "显示微信发来的消息 ： " + req.openId, Toast.LENGTH_LONG).show();
                finish();
                break;
        }
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d("驾考S", "onResp ： " + resp.getType());
        //分享
        if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX && resp.errCode >= 0) {

            Log.d("驾考S", "分享成功");
            finish();
        }

        switch (resp.errCode) {
            //返回正确结果
            case BaseResp.ErrCode.ERR_OK:
                // only login responses carry an auth code
                if (resp instanceof SendAuth.Resp) {
                    MainActivity.Post_Get_Token(((SendAuth.Resp) resp).code);
                }
                finish();
                break;
            //授权取消
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                Toast.makeText(this, "授权取消", Toast.LENGTH_SHORT).show();
                finish();
                break;
            //授权拒绝
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                Toast.makeText(this, "授权关闭", Toast.LENGTH_SHORT).show();
                finish();
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                Toast.makeText(this, "不支持微信登录", Toast.LENGTH_SHORT).show();
                finish();
                break;

            // Any code not matched above shows the SDK's error string.
            default:
                Toast.makeText(this, "返回未知错误：" + resp.errStr, Toast.LENGTH_SHORT).show();
                finish();
                break;
        }
    }
}
