/*
 * Sends an encrypted, signed POST to an HSOP endpoint using a bearer token from HsopToken, then
 * decrypts the reply. Each request gets a fresh SM4 key: the params are SM4-encrypted, signed with
 * SM3 over the ciphertext plus the timestamp, and the key itself is SM2-encrypted with the
 * server's public key. A successful reply's result is SM4-decrypted with the same key and rebuilt
 * as a map or a list of maps. When the reply carries msgCode "110", the cached token is cleared
 * and the request is sent once more.
 */
package com.elnovo.bsp.cipher.kit.util;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elnovo.bsp.cipher.kit.vo.ResultVO;
import com.elnovo.bsp.cipher.kit.vo.TokenVO;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class HsopPost {
    /**
     * Each request overwrites this with its newest SM4 key; the key used to decrypt a reply is the
     * one setSmParam returns, not the value stored here.
     */
    private static final Map<String, String> smMap = Collections.synchronizedMap(new HashMap<>());
    private static final String SM2_KEY = "sm2Public";
    private static final String PARAMS = "params";
    private static final String TIMESTAMP = "timeStamp";
    private static final String SM4_KEY = "sm4Key";
    private static final Map<String, String> tokenMap = new HashMap<>();

    /**
     * hsop接口请求POST
     *
     * @param tokenVO   tokenVO
     * @param url       接口地址
     * @param params    接口参数
     * @param sm2Public 国密2公钥
     * @return
     */
    public static ResultVO post(TokenVO tokenVO, String url, Map params, String sm2Public) {
        // The public entry allows one token-refresh retry.
        return post(tokenVO, url, params, sm2Public, true);
    }

    /**
     * hsop接口请求POST
     *
     * @param tokenVO   tokenVO
     * @param url       接口地址
     * @param params    接口参数
     * @param sm2Public 国密2公钥
     * @param isRepeat  是否重新请求token
     * @return
     */
    private static ResultVO post(TokenVO tokenVO, String url, Map params, String sm2Public, boolean isRepeat) {
        Map<String, String> header = new HashMap<>();
        String token;
        try {
            // A failure to obtain a token comes back as an error result, and no request to url is
            // made.
            token = HsopToken.getToken(tokenVO);
        } catch (Exception e) {
            return ResultVO.error(e);
        }
        header.put("Authorization", token);
        // LinkedHashMap keeps the JSON field order params, timeStamp, enc, sign, secret, because
        // replacing the value of params in setSmParam keeps its position.
        Map param = new LinkedHashMap<>();
        param.put(PARAMS, params);
        // The millisecond timestamp is part of the signed string built in setSmParam.
        param.put(TIMESTAMP, DateTime.now().getTime());
        String sm4Key = setSmParam(param, sm2Public);
        HttpRequest httpRequest = HttpRequest.post(url);
        httpRequest.addHeaders(header);
        httpRequest.body(JSONObject.toJSONString(param));
        // Only the connection timeout is taken from tokenVO.
        if (tokenVO.getTimeout() != null) {
            httpRequest.setConnectionTimeout(tokenVO.getTimeout());
        }
        String body = httpRequest.execute().body();
        // A body that parses to null becomes a default error ResultVO, so decSmResult and the
        // status checks never see null.
        ResultVO resultVO = ObjectUtil.defaultIfNull(JSONObject.parseObject(body, ResultVO.class), () -> ResultVO.error());
        decSmResult(resultVO, sm4Key);
        if (resultVO.successStatus()) {
            return resultVO;
        } else {
            if (!isRepeat) {
                return resultVO;
            }
            // Message code "110" clears the cached token and resends with isRepeat false, so at
            // most two HTTP calls are made.
            if ("110".equals(resultVO.getMsgCode())) {
                HsopToken.clearToken(tokenVO);
                return post(tokenVO, url, params, sm2Public, false);
            }
        }
        return resultVO;
    }

    /**
     * hsop接口请求POST
     *
     * @param tokenVO         tokenVO
     * @param url             接口地址
     * @param transactionCode 消息服务码
     * @param detail          请求参数
     * @param sm2Public       国密2公钥
     * @return
     */
    public static ResultVO post(TokenVO tokenVO, String url, String transactionCode, Map detail, String sm2Public) {
        // Wraps detail together with the caller identity fields from tokenVO into the {detail,
        // basic} shape that becomes the encrypted params.
        Map params = new HashMap<>();
        params.put("detail", detail);
        Map basic = new HashMap<>();
        basic.put("transactionCode", transactionCode);
        basic.put("orgCode", tokenVO.getOrgCode());
        basic.put("branchCode", tokenVO.getBranchCode());
        basic.put("medicalCombo", tokenVO.getMedicalCombo());
        basic.put("operatorNo", tokenVO.getOperatorNo());
        basic.put("aspCode", tokenVO.getAspCode());
        basic.put("appId", tokenVO.getAppId());
        params.put("basic", basic);
        return post(tokenVO, url, params, sm2Public);
    }

    /**
     * @param param     请求参数
     * @param sm2Public 公钥
     */
    private static String setSmParam(Map param, String sm2Public) {
        // The key is generated first, then params are replaced with their SM4 ciphertext; for
        // ciphertext "ab12" and timestamp 1000 the SM3 input is "ab121000".
        param.put("enc", "T");
        String sm4Key = CypherUtil.generateSm4Key(null).getResult().toString();
        smMap.put(SM4_KEY, sm4Key);
        String paramsStr = JSONUtil.toJsonStr(param.get(PARAMS));
        String paramsEnc = CypherUtil.symKeySm4EcbEncrypt(paramsStr, sm4Key).getResult().toString();
        param.put(PARAMS, paramsEnc);
        String sign = CypherUtil.generateSm3Sign(paramsEnc + param.get(TIMESTAMP)).getResult().toString();
        param.put("sign", sign);
        // Only the holder of the matching SM2 private key can recover the SM4 key sent in secret.
        String sm4KeyEnc = CypherUtil.asyPriSm2Encrypt(sm4Key, sm2Public).getResult().toString();
        param.put("secret", sm4KeyEnc);
        return sm4Key;
    }


    /**
     * 将返回至解成映射
     *
     * @param resultVO 返回结果
     * @param sm4Key   sm4密钥
     */
    private static void decSmResult(ResultVO resultVO, String sm4Key) {
        // Results are decrypted only when a key exists and the reply is successful and non-empty;
        // error replies pass through unchanged.
        if (StrUtil.isBlank(sm4Key)) return;
        if (resultVO.successStatus() && !ObjectUtil.isEmpty(resultVO.getResult())) {
            String resultEnc = resultVO.getResult().toString();
            String resultDec = CypherUtil.symKeySm4EcBDecrypt(resultEnc, sm4Key).getResult().toString();
            // A decrypted JSON array becomes a List of LinkedHashMap, and anything else is parsed
            // as a single JSON object into one LinkedHashMap.
            if (JSONUtil.isJsonArray(resultDec)) {
                JSONArray jsonArray = JSON.parseArray(resultDec);
                String s = JSONArray.toJSONString(jsonArray);
                List collection = JSONObject.parseArray(s, LinkedHashMap.class);
                resultVO.setResult(collection);
            } else {
                JSONObject jsonObject = JSON.parseObject(resultDec);
                Map result = BeanUtil.toBean(jsonObject, LinkedHashMap.class);
                resultVO.setResult(result);
            }
        }
    }

    private HsopPost() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
