/*
 * Turns SDK responses into maps for Dart and maps back into responses. getBaseResp(Class) picks
 * SendAuthResp for SendAuth.Resp, otherwise a converter that writes the common fields but builds
 * nothing, answering null.
 */
package com.dralenex.wechat;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts WeChat SDK responses to and from the maps Dart sends, as BaseReq does for requests.
 */
public abstract class BaseResp {
    public static BaseResp getBaseResp(Class<?> cls) {
        if (cls == SendAuth.Resp.class) {
            return new SendAuthResp();
        }
        return new BaseResp() {
            @Override
            public com.tencent.mm.opensdk.modelbase.BaseResp getBaseResp(Map<String, Object> data) {
                return null;
            }
        };
    }

    public Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelbase.BaseResp resp) {
        Map<String, Object> data = new HashMap<>();
        data.put("errCode", resp.errCode);
        data.put("errStr", resp.errStr);
        data.put("transaction", resp.transaction);
        data.put("openId", resp.openId);
        data.put("type", resp.getType());
        // For SendAuth$Resp the name is "SendAuthResp": the package is cut at the last dot and the
        // $ dropped.
        data.put("runtimeType", BaseReq.runtimeType(resp.getClass()));
        return data;
    }

    public abstract com.tencent.mm.opensdk.modelbase.BaseResp getBaseResp(Map<String, Object> data);

    void setBaseData(com.tencent.mm.opensdk.modelbase.BaseResp resp, Map<String, Object> data) {
        Object errCode = data.get("errCode");
        // An absent errCode reads as 0; a Number covers the Integer or Long the codec may deliver.
        resp.errCode = errCode == null ? 0 : ((Number) errCode).intValue();
        resp.errStr = (String) data.get("errStr");
        resp.transaction = (String) data.get("transaction");
        resp.openId = (String) data.get("openId");
    }
}
