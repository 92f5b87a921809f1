package com.dralenex.wechat;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts WeChat SDK requests to and from the maps Dart sends. Each subclass wraps one SDK class
 * and is named by the map's runtimeType; SDK classes without a wrapper give the common fields.
 */
public abstract class BaseReq {
    /**
     * Only SendAuth.Req gets a real converter. For any other class getBaseReq returns null, while
     * getBaseData still gives the common fields.
     */
    public static BaseReq getBaseReq(Class<?> cls) {
        if (cls == SendAuth.Req.class) {
            return new SendAuthReq();
        }
        return new BaseReq() {
            @Override
            public com.tencent.mm.opensdk.modelbase.BaseReq getBaseReq(Map<String, Object> data) {
                return null;
            }
        };
    }

    /** The SDK class's name less its package, as PayResp's runtimeType, e.g. "SendAuthReq". */
    static String runtimeType(Class<?> cls) {
        // "com.tencent.mm.opensdk.modelmsg.SendAuth$Req" gives "SendAuth$Req", and dropping "$"
        // gives "SendAuthReq".
        return cls.getName().substring(cls.getName().lastIndexOf('.') + 1).replace("$", "");
    }

    public Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelbase.BaseReq req) {
        Map<String, Object> data = new HashMap<>();
        data.put("transaction", req.transaction);
        data.put("openId", req.openId);
        data.put("type", req.getType());
        data.put("runtimeType", runtimeType(req.getClass()));
        return data;
    }

    public abstract com.tencent.mm.opensdk.modelbase.BaseReq getBaseReq(Map<String, Object> data);

    /**
     * Missing keys leave the fields null, and a non-String value throws ClassCastException.
     */
    void setBaseData(com.tencent.mm.opensdk.modelbase.BaseReq req, Map<String, Object> data) {
        req.transaction = (String) data.get("transaction");
        req.openId = (String) data.get("openId");
    }
}
