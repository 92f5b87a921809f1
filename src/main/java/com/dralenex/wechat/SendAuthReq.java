/*
 * Adds the login request's scope, state and extData to the common fields, in both directions.
 */
package com.dralenex.wechat;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.Map;

/**
 * The login request, SendAuth.Req.
 */
public class SendAuthReq extends BaseReq {
    @Override
    public Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelbase.BaseReq baseReq) {
        Map<String, Object> data = super.getBaseData(baseReq);
        SendAuth.Req req = (SendAuth.Req) baseReq;
        data.put("scope", req.scope);
        data.put("state", req.state);
        data.put("extData", req.extData);
        return data;
    }

    @Override
    public com.tencent.mm.opensdk.modelbase.BaseReq getBaseReq(Map<String, Object> data) {
        SendAuth.Req req = new SendAuth.Req();
        // Common fields go first; a key missing from the map leaves its field null, and a
        // non-String value throws ClassCastException.
        setBaseData(req, data);
        req.scope = (String) data.get("scope");
        req.state = (String) data.get("state");
        req.extData = (String) data.get("extData");
        return req;
    }
}
