/*
 * Adds the login response's code, state, authResult, url, lang and country to the common fields,
 * in both directions.
 */
package com.dralenex.wechat;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.Map;

/**
 * The login response, SendAuth.Resp, which carries the authorisation code.
 */
public class SendAuthResp extends BaseResp {
    @Override
    public Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelbase.BaseResp baseResp) {
        // The base map already holds errCode, errStr, transaction, openId, type and runtimeType.
        Map<String, Object> data = super.getBaseData(baseResp);
        SendAuth.Resp resp = (SendAuth.Resp) baseResp;
        data.put("code", resp.code);
        data.put("state", resp.state);
        data.put("authResult", resp.authResult);
        data.put("url", resp.url);
        data.put("lang", resp.lang);
        data.put("country", resp.country);
        return data;
    }

    @Override
    public com.tencent.mm.opensdk.modelbase.BaseResp getBaseResp(Map<String, Object> data) {
        SendAuth.Resp resp = new SendAuth.Resp();
        // setBaseData fills errCode, errStr, transaction and openId before the login fields.
        setBaseData(resp, data);
        resp.code = (String) data.get("code");
        resp.state = (String) data.get("state");
        // Only a Boolean true gives true; a missing or null value gives false.
        resp.authResult = Boolean.TRUE.equals(data.get("authResult"));
        resp.url = (String) data.get("url");
        resp.lang = (String) data.get("lang");
        resp.country = (String) data.get("country");
        return resp;
    }
}
