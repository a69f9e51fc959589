package hsop;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elnovo.bsp.cipher.kit.util.CypherUtil;
import com.elnovo.bsp.cipher.kit.util.HsopToken;
import com.elnovo.bsp.cipher.kit.vo.ResultVO;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * Stand-in for the HSOP gateway, for the tests and the example only (not shipped in the jar): the JDK's HTTP server
 * on 127.0.0.1 with a token endpoint and an API endpoint. It issues and refreshes tokens, answers msgCode "110" to a
 * token it did not issue, and takes requests apart and answers them with cipher-kit's own CypherUtil and ResultVO:
 * SM2-decrypts the SM4 key, checks the SM3 sign, SM4-decrypts the params and answers them back SM4-encrypted.
 */
public class HsopGatewayStub {

    private final HttpServer server;
    private final String clientStr;
    private final String sm2Private;
    public final String sm2Public;
    public final String tokenUrl;
    public final String apiUrl;
    /** expires_in of the tokens it issues */
    public volatile int expiresIn = 7200;
    public final AtomicInteger tokenRequests = new AtomicInteger();
    public final AtomicInteger refreshRequests = new AtomicInteger();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();

    public HsopGatewayStub(String clientStr) throws IOException {
        this.clientStr = clientStr;
        Map<String, String> keys = (Map<String, String>) CypherUtil.generateSm2KeyPair().getResult();
        sm2Private = keys.get("privateKey");
        sm2Public = keys.get("publicKey");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/oauth/token", exchange -> answer(exchange, this::token));
        server.createContext("/api", exchange -> answer(exchange, this::api));
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        tokenUrl = base + "/oauth/token";
        apiUrl = base + "/api/echo";
    }

    public void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, Function<HttpExchange, String> handler) throws IOException {
        byte[] body = handler.apply(exchange).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String body(HttpExchange exchange) {
        try {
            return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private String token(HttpExchange exchange) {
        if (!(HsopToken.BASIC + " " + clientStr).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            return "{\"error\":\"invalid_client\"}";
        }
        Map<String, String> form = HttpUtil.decodeParamMap(body(exchange), StandardCharsets.UTF_8);
        if ("refresh_token".equals(form.get("grant_type"))) {
            if (!refreshTokens.remove(form.get("refresh_token"))) {
                return "{\"error\":\"invalid_grant\"}";
            }
            refreshRequests.incrementAndGet();
        } else {
            tokenRequests.incrementAndGet();
        }
        JSONObject answer = new JSONObject();
        answer.put("access_token", IdUtil.fastSimpleUUID());
        answer.put("refresh_token", IdUtil.fastSimpleUUID());
        answer.put("expires_in", expiresIn);
        accessTokens.add(answer.getString("access_token"));
        refreshTokens.add(answer.getString("refresh_token"));
        return answer.toJSONString();
    }

    private String api(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !accessTokens.contains(StrUtil.removePrefix(authorization, HsopToken.BEARER + " "))) {
            return ResultVO.error(401, "token无效", "110").toString();
        }
        JSONObject request = JSON.parseObject(body(exchange));
        ResultVO secret = CypherUtil.asyPriSm2Decrypt(request.getString("secret"), sm2Private);
        if (!secret.successStatus()) {
            return secret.toString();
        }
        String params = request.getString("params");
        Object sign = CypherUtil.generateSm3Sign(params + request.getString("timeStamp")).getResult();
        if (!request.getString("sign").equals(sign)) {
            return ResultVO.error("签名校验失败").toString();
        }
        String sm4Key = (String) secret.getResult();
        ResultVO plain = CypherUtil.symKeySm4EcBDecrypt(params, sm4Key);
        if (!plain.successStatus()) {
            return plain.toString();
        }
        return ResultVO.success(CypherUtil.symKeySm4EcbEncrypt((String) plain.getResult(), sm4Key).getResult()).toString();
    }
}
