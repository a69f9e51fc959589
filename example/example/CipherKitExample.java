/*
 * Runs a command-line demonstration in two phases. First it makes an SM2 key pair, encrypts and
 * decrypts the first argument with it, takes its SM3 digest, then encrypts and decrypts it with a
 * new SM4 key, printing each ResultVO. Second it starts a local gateway on a loopback port, points
 * a TokenVO at that gateway's token URL and sends one transaction. The transaction uses the second
 * argument as the code and the remaining key=value arguments as the detail. It stops the gateway
 * and ends the JVM explicitly.
 */
package example;

import com.elnovo.bsp.cipher.kit.util.CypherUtil;
import com.elnovo.bsp.cipher.kit.util.HsopPost;
import com.elnovo.bsp.cipher.kit.vo.ResultVO;
import com.elnovo.bsp.cipher.kit.vo.TokenVO;

import hsop.HsopGatewayStub;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * cipher-kit's short example: the SM2/SM3/SM4 jobs on a text through CypherUtil, then a transaction call through
 * HsopPost to the HSOP gateway stand-in from stubs/ on loopback.
 * Arguments: a text, a transaction code, and key=value pairs for the detail.
 */
public class CipherKitExample {

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        if (args.length < 2) {
            out.println("usage: <text> <transactionCode> [key=value ...]");
            System.exit(2);
        }
        String text = args[0];
        ResultVO keyPair = CypherUtil.generateSm2KeyPair();
        out.println("SM2 key pair:    " + keyPair);
        // The unchecked cast throws ClassCastException here if the result is not a Map; the two
        // entries read from it are privateKey and publicKey.
        Map<String, String> keys = (Map<String, String>) keyPair.getResult();
        ResultVO sm2 = CypherUtil.asyPriSm2Encrypt(text, keys.get("publicKey"));
        out.println("SM2 encrypt:     " + sm2);
        out.println("SM2 decrypt:     " + CypherUtil.asyPriSm2Decrypt((String) sm2.getResult(), keys.get("privateKey")));
        out.println("SM3 digest:      " + CypherUtil.generateSm3Sign(text));
        // CypherUtilTest shows that a null or blank seed gives 16 random lowercase letters or
        // digits.
        ResultVO sm4Key = CypherUtil.generateSm4Key(null);
        out.println("SM4 key:         " + sm4Key);
        ResultVO sm4 = CypherUtil.symKeySm4EcbEncrypt(text, (String) sm4Key.getResult());
        out.println("SM4-ECB encrypt: " + sm4);
        out.println("SM4-ECB decrypt: " + CypherUtil.symKeySm4EcBDecrypt((String) sm4.getResult(), (String) sm4Key.getResult()));

        String clientStr = "ZXhhbXBsZTpzZWNyZXQ=";
        HsopGatewayStub gateway = new HsopGatewayStub(clientStr);
        TokenVO tokenVO = new TokenVO();
        tokenVO.setUrl(gateway.tokenUrl);
        tokenVO.setClientStr(clientStr);
        tokenVO.setAspCode("asp");
        tokenVO.setAppId("example");
        tokenVO.setOrgCode("H001");
        tokenVO.setOperatorNo("op1");
        Map<String, Object> detail = new LinkedHashMap<>();
        for (int i = 2; i < args.length; i++) {
            // The split limit of 2 keeps any later '=' in the value, so a=b=c gives key a and
            // value b=c. An argument with no '=' maps to an empty string, and a repeated key keeps
            // its last value.
            String[] pair = args[i].split("=", 2);
            detail.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        // The gateway's own SM2 public key is passed, so only that gateway's private key can open
        // what is sent.
        out.println("HSOP answer:     " + HsopPost.post(tokenVO, gateway.apiUrl, args[1], detail, gateway.sm2Public));
        gateway.stop();
        // HsopToken's refresh timer is not a daemon thread
        System.exit(0);
    }
}
