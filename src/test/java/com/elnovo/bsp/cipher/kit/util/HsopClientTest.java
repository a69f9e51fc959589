package com.elnovo.bsp.cipher.kit.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnovo.bsp.cipher.kit.exception.CustomException;
import com.elnovo.bsp.cipher.kit.vo.ResultVO;
import com.elnovo.bsp.cipher.kit.vo.TokenVO;

import hsop.HsopGatewayStub;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

class HsopClientTest {

    /**
     * Sent as the client credential; the gateway turns any other value away, as the wrong-client
     * test shows.
     */
    private static final String CLIENT = "Y2lwaGVyLWtpdDpzZWNyZXQ=";

    private static HsopGatewayStub gateway;

    @BeforeAll
    static void startGateway() throws Exception {
        gateway = new HsopGatewayStub(CLIENT);
    }

    @AfterAll
    static void stopGateway() {
        gateway.stop();
    }

    /**
     * Only the appId varies between tests, and it separates each test's cached token.
     */
    private static TokenVO tokenVO(String appId) {
        TokenVO tokenVO = new TokenVO();
        tokenVO.setUrl(gateway.tokenUrl);
        tokenVO.setClientStr(CLIENT);
        tokenVO.setAspCode("asp");
        tokenVO.setAppId(appId);
        tokenVO.setOrgCode("H001");
        tokenVO.setOperatorNo("op7");
        return tokenVO;
    }

    @Test
    void transactionCallSendsBasicAndDetailAndDecryptsTheAnswer() {
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("patientName", "张三");
        detail.put("visitNo", "V0001");
        // The gateway echoes the decrypted params, so the result shows the basic block built from
        // TokenVO fields and the transaction code next to the unchanged detail.
        ResultVO resultVO = HsopPost.post(tokenVO("transaction"), gateway.apiUrl, "T1001", detail, gateway.sm2Public);
        assertEquals("T", resultVO.getStatus(), resultVO.getMsg());
        Map<String, Object> result = (Map<String, Object>) resultVO.getResult();
        assertEquals(detail, result.get("detail"));
        Map<String, Object> basic = (Map<String, Object>) result.get("basic");
        assertEquals("T1001", basic.get("transactionCode"));
        assertEquals("H001", basic.get("orgCode"));
        assertEquals("op7", basic.get("operatorNo"));
        assertEquals("transaction", basic.get("appId"));
    }

    @Test
    void staleTokenIsClearedAndTheCallRetriedOnce() {
        TokenVO tokenVO = tokenVO("retry");
        // Plants a token the gateway never issued under the key gl:asp:retry:getToken, with 7200
        // seconds to live. The gateway answers 110 to it, and exactly one new token request is
        // expected before the call succeeds.
        HsopToken.setToken("gl:asp:retry:getToken", "Bearer stale", "gl:asp:retry:refreshToken", "stale", 7200, tokenVO);
        int tokenRequests = gateway.tokenRequests.get();
        Map<String, Object> params = Map.of("query", "余额");
        // This form sends no transaction code, so the echoed result must equal the params map
        // itself.
        ResultVO resultVO = HsopPost.post(tokenVO, gateway.apiUrl, params, gateway.sm2Public);
        assertEquals("T", resultVO.getStatus(), resultVO.getMsg());
        assertEquals(params, resultVO.getResult());
        assertEquals(tokenRequests + 1, gateway.tokenRequests.get());
    }

    @Test
    void tokenIsCachedAndAWrongClientFails() {
        TokenVO tokenVO = tokenVO("cache");
        int tokenRequests = gateway.tokenRequests.get();
        String token = HsopToken.getToken(tokenVO);
        assertTrue(token.startsWith("Bearer "), token);
        // The second call must be served from the cache: the request counter rises by exactly one.
        assertEquals(token, HsopToken.getToken(tokenVO));
        assertEquals(tokenRequests + 1, gateway.tokenRequests.get());

        TokenVO wrong = tokenVO("wrong-client");
        // With a client string the gateway rejects, getToken throws CustomException, while
        // HsopPost reports the same failure as status F instead of throwing.
        wrong.setClientStr("bm90LWEtY2xpZW50");
        CustomException e = assertThrows(CustomException.class, () -> HsopToken.getToken(wrong));
        assertTrue(e.getMsg().startsWith("获取token失败："), e.getMsg());
        ResultVO resultVO = HsopPost.post(wrong, gateway.apiUrl, Map.of("a", "b"), gateway.sm2Public);
        assertEquals("F", resultVO.getStatus());
        assertTrue(resultVO.getMsg().startsWith("获取token失败"), resultVO.getMsg());
    }

    @Test
    void tokenIsRefreshedThirtySecondsBeforeItExpires() throws InterruptedException {
        // With expires_in 31 and a refresh 30 seconds before expiry, each refresh falls about 1
        // second after the token it replaces, so two fit well inside the 6-second wait.
        gateway.expiresIn = 31;
        try {
            TokenVO tokenVO = tokenVO("refresh");
            String first = HsopToken.getToken(tokenVO);
            int refreshes = gateway.refreshRequests.get();
            // two refreshes in a row show that the new refresh_token was kept: the gateway takes each once
            long deadline = System.currentTimeMillis() + 6000;
            while (gateway.refreshRequests.get() < refreshes + 2 && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            assertTrue(gateway.refreshRequests.get() >= refreshes + 2);
            assertNotEquals(first, HsopToken.getToken(tokenVO));
        } finally {
            // Restored in finally because the other tests share this gateway.
            gateway.expiresIn = 7200;
        }
    }

    @Test
    void aNewTokenEndsTheOldRefreshAndShortLivedTokensAreRefreshedWhenTheyExpire() throws Exception {
        HsopGatewayStub own = new HsopGatewayStub(CLIENT);
        try {
            TokenVO tokenVO = tokenVO("chains");
            tokenVO.setUrl(own.tokenUrl);
            // A separate gateway keeps the refresh count isolated. The first 31-second token is
            // cleared and a second one taken; if the cleared token's timer still fired, 2
            // refreshes would be counted after 2.5 seconds instead of 1.
            own.expiresIn = 31;
            HsopToken.getToken(tokenVO);
            HsopToken.clearToken(tokenVO);
            HsopToken.getToken(tokenVO);
            // Set before the refresh fires, so the refreshed token lives long and no further
            // refresh follows.
            own.expiresIn = 7200;
            Thread.sleep(2500);
            assertEquals(1, own.refreshRequests.get());

            // With expires_in 1, the point 30 seconds before expiry has already passed. getToken
            // must still return within 5 seconds, and a refresh is expected within the next 2
            // seconds, raising the count to 2 and replacing the cached token.
            own.expiresIn = 1;
            HsopToken.clearToken(tokenVO);
            String shortLived = assertTimeoutPreemptively(Duration.ofSeconds(5), () -> HsopToken.getToken(tokenVO));
            own.expiresIn = 7200;
            assertEquals(shortLived, HsopToken.getToken(tokenVO));
            Thread.sleep(2000);
            assertEquals(2, own.refreshRequests.get());
            assertNotEquals(shortLived, HsopToken.getToken(tokenVO));
        } finally {
            own.stop();
        }
    }

    @Test
    void clearTokenMakesTheNextGetTokenAskTheServer() {
        TokenVO tokenVO = tokenVO("clear");
        String first = HsopToken.getToken(tokenVO);
        int tokenRequests = gateway.tokenRequests.get();
        HsopToken.clearToken(tokenVO);
        assertNotEquals(first, HsopToken.getToken(tokenVO));
        assertEquals(tokenRequests + 1, gateway.tokenRequests.get());
    }

    @Test
    void insideSpringTokensLiveInRedisWithTheirTtl() {
        TokenVO tokenVO = tokenVO("redis");
        String key = "gl:asp:redis:getToken";
        try (GenericApplicationContext context = new GenericApplicationContext()) {
            context.registerBean(SpringContextHolder.class);
            context.registerBean(LettuceConnectionFactory.class, () -> new LettuceConnectionFactory("127.0.0.1", 6379));
            // Registered under the name redisTemplate, which the token code is expected to find
            // through SpringContextHolder; that bean receives this context when refresh runs.
            context.registerBean("redisTemplate", StringRedisTemplate.class,
                    () -> new StringRedisTemplate(context.getBean(LettuceConnectionFactory.class)));
            context.refresh();
            StringRedisTemplate redis = context.getBean(StringRedisTemplate.class);
            // Cleared first, so a token left in Redis by an earlier run cannot satisfy the first
            // getToken.
            HsopToken.clearToken(tokenVO);
            int tokenRequests = gateway.tokenRequests.get();
            String token = HsopToken.getToken(tokenVO);
            assertEquals(token, redis.opsForValue().get(key));
            long ttl = redis.getExpire(key);
            // The key's TTL must be positive and no more than the 7200-second lifetime the gateway
            // issues.
            assertTrue(ttl > 0 && ttl <= 7200, "ttl " + ttl);
            assertEquals(token, HsopToken.getToken(tokenVO));
            assertEquals(tokenRequests + 1, gateway.tokenRequests.get());
            HsopToken.clearToken(tokenVO);
            assertFalse(redis.hasKey(key));
        }
        // Closing the context runs SpringContextHolder.destroy, so no bean is found afterwards and
        // later tests do not see this context.
        assertNull(SpringContextHolder.getBean("redisTemplate"));
    }
}
