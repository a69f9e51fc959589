/*
 * Obtains HSOP access tokens by POSTing a Basic client credential to tokenVO's URL and caches them
 * per aspCode and appId. Tokens go to Redis with an expiry when a redisTemplate bean is available,
 * and otherwise to an in-memory map without expiry. Every stored token schedules a refresh that
 * posts the refresh token before expiry; a successful refresh calls setToken again, which
 * schedules the next one, forming a chain. clearToken drops only the access token, so the next
 * getToken fetches a new one.
 */
package com.elnovo.bsp.cipher.kit.util;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.Header;
import cn.hutool.http.HttpRequest;

import com.alibaba.fastjson.JSONObject;
import com.elnovo.bsp.cipher.kit.constant.CommonConstants;
import com.elnovo.bsp.cipher.kit.exception.CustomException;
import com.elnovo.bsp.cipher.kit.vo.TokenVO;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.RedisTemplate;

/**
 * HSOP token 获取、缓存与刷新工具类
 */
public final class HsopToken {

    /**
     * Fallback store used when no redisTemplate bean is present; its entries have no expiry and
     * are replaced only by setToken.
     */
    private static final Map<String, String> tokenMap = Collections.synchronizedMap(new HashMap<>());
    /** the pending refresh of each refresh key; a newer token's refresh replaces it */
    private static final Map<String, ScheduledThreadPoolExecutor> refreshTasks = new ConcurrentHashMap<>();
    public static final String BEARER = "Bearer";
    public static final String BASIC = "Basic";

    /**
     * 获取TOKEN
     *
     * @param tokenVO tokenVO
     * @return
     */
    public static String getToken(TokenVO tokenVO) {
        // Keys depend only on aspCode and appId, so callers sharing both share one cached token
        // and one refresh chain.
        String tokenKey = CommonConstants.GLOBALLY + tokenVO.getAspCode() + ":" + tokenVO.getAppId() + ":getToken";
        String refreshKey = CommonConstants.GLOBALLY + tokenVO.getAspCode() + ":" + tokenVO.getAppId() + ":refreshToken";
        // A cached token is returned without any HTTP call.
        String token = getToken(tokenKey);
        if (StrUtil.isNotBlank(token)) {
            return token;
        }
        Map<String, String> header = new HashMap<>();
        // clientStr is sent after "Basic " as given; no encoding happens here.
        header.put(Header.AUTHORIZATION.getValue(), BASIC + " " + tokenVO.getClientStr());
        HttpRequest httpRequest = HttpRequest.post(tokenVO.getUrl());
        httpRequest.addHeaders(header);
        if (tokenVO.getTimeout() != null) {
            httpRequest.setConnectionTimeout(tokenVO.getTimeout());
        }
        String body = httpRequest.execute().body();
        // A body that parses to null becomes an empty object, so the missing access_token leads to
        // the exception, which carries the raw body.
        JSONObject bodyJson = ObjectUtil.defaultIfNull(JSONObject.parseObject(body), () -> new JSONObject());
        String access_token = bodyJson.getString("access_token");
        if (StrUtil.isBlank(access_token)) {
            throw new CustomException("获取token失败：" + body);
        }
        // The stored token already includes the "Bearer " prefix, so HsopPost puts it straight
        // into the Authorization header.
        token = HsopToken.BEARER + " " + access_token;
        String refreshToken = bodyJson.getString("refresh_token");
        // getIntValue yields 0 when expires_in is absent, and refreshTokenTask then schedules no
        // refresh.
        int expires_in = bodyJson.getIntValue("expires_in"); // 有效时间
        setToken(tokenKey, token, refreshKey, refreshToken, expires_in, tokenVO);
        return token;
    }

    public static String getToken(String key){
        // The bean is looked up on every call; an empty result routes to tokenMap.
        RedisTemplate redisTemplate = SpringContextHolder.getBean("redisTemplate");
        if(BeanUtil.isNotEmpty(redisTemplate)){
            if (redisTemplate.hasKey(key)) {
                return (String) redisTemplate.opsForValue().get(key);
            } else {
                return null;
            }
        }else{
            return tokenMap.get(key);
        }
    }

    /**
     * Only the access token is removed; the refresh token and any scheduled refresh remain.
     */
    public static void clearToken(TokenVO tokenVO) {
        String tokenKey = CommonConstants.GLOBALLY + tokenVO.getAspCode() + ":" + tokenVO.getAppId() + ":getToken";
        RedisTemplate redisTemplate = SpringContextHolder.getBean("redisTemplate");
        if(BeanUtil.isNotEmpty(redisTemplate)){
            redisTemplate.delete(tokenKey);
        }else{
            tokenMap.remove(tokenKey);
        }

    }
    public static void setToken(String key,String token, String refreshKey,String refreshToken, int expires_in,TokenVO tokenVO){
        RedisTemplate redisTemplate = SpringContextHolder.getBean("redisTemplate");
        if(BeanUtil.isNotEmpty(redisTemplate)){
            // Redis entries expire after expires_in seconds, so even without a refresh the next
            // getToken fetches a new token.
            redisTemplate.delete(key);
            redisTemplate.delete(refreshKey);
            redisTemplate.opsForValue().set(key, token, expires_in, TimeUnit.SECONDS);
            redisTemplate.opsForValue().set(refreshKey, refreshToken, expires_in, TimeUnit.SECONDS);
        }else{
            tokenMap.remove(key);
            tokenMap.remove(refreshKey);
            tokenMap.put(key,token);
            tokenMap.put(refreshKey,refreshToken);
        }
        // Scheduling happens after storing, so a refresh that runs already finds the new values in
        // place.
        refreshTokenTask(refreshKey, refreshToken, expires_in, tokenVO);
    }

    public static void refreshTokenTask(String refreshKey,String refreshToken, int expires_in,TokenVO tokenVO){
        // Each refresh gets its own single-thread pool; the previous pool for the same key is shut
        // down immediately, cancelling its pending refresh.
        ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
        Optional.ofNullable(refreshTasks.put(refreshKey, scheduledThreadPoolExecutor)).ifPresent(ScheduledThreadPoolExecutor::shutdownNow);
        if(expires_in > 0){
            // 30 s before it expires; a token too short-lived for that is refreshed when it expires
            scheduledThreadPoolExecutor.schedule(()->{
                refreshToken(refreshKey, refreshToken,tokenVO);
            },expires_in > 30 ? expires_in - 30 : expires_in, TimeUnit.SECONDS);
        }
        // the scheduled refresh still runs; the pool ends after it, also when it fails
        scheduledThreadPoolExecutor.shutdown();
    }
    /**
     * Exchanges the refresh token for a new access token through a form-encoded refresh_token
     * grant and stores it through setToken. A response without access_token stores nothing and
     * schedules no further refresh.
     */
    public static void refreshToken(String refreshKey,String refreshToken,TokenVO tokenVO){
        String tokenKey = CommonConstants.GLOBALLY + tokenVO.getAspCode() + ":" + tokenVO.getAppId() + ":getToken";
        Map<String,Object> param = new HashMap<>();
        param.put("grant_type","refresh_token");
        param.put("refresh_token",refreshToken);
        Map<String,String> header = new HashMap<>();
        header.put(Header.AUTHORIZATION.getValue(),HsopToken.BASIC+" "+tokenVO.getClientStr());
        HttpRequest httpRequest = HttpRequest.post(tokenVO.getUrl());
        httpRequest.addHeaders(header);
        httpRequest.form(param);
        String body = httpRequest.execute().body();
        JSONObject bodyJson = ObjectUtil.defaultIfNull(JSONObject.parseObject(body), () -> new JSONObject());
        if(bodyJson.containsKey("access_token")){
            String token = HsopToken.BEARER+" "+bodyJson.getString("access_token");
            // The newly issued refresh token replaces the old one for the next cycle.
            refreshToken = bodyJson.getString("refresh_token");
            int expires_in = bodyJson.getIntValue("expires_in"); // 有效时间
            setToken(tokenKey, token, refreshKey, refreshToken, expires_in, tokenVO);
        }
    }
    private HsopToken() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }


}
