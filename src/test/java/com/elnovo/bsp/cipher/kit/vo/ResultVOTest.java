/*
 * Fixes ResultVO's factories and mutators. It checks success codes, which status strings count as
 * success, the argument order of the error factories, and how a CustomException's fields,
 * including those taken from a CustomException cause, reach the result. It also checks that other
 * exceptions get a generic message while their trace is kept, and that toString writes JSON
 * without null fields.
 */
package com.elnovo.bsp.cipher.kit.vo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnovo.bsp.cipher.kit.exception.CustomException;

import org.junit.jupiter.api.Test;

class ResultVOTest {

    @Test
    void successIs200WithDataAnd204WithoutAndOnlyExactTCounts() {
        assertEquals(200, ResultVO.success("data").getCode());
        assertEquals(204, ResultVO.success("").getCode());
        assertEquals(204, ResultVO.success().getCode());
        assertTrue(ResultVO.success("data", "trans-1").successStatus());
        // Status is compared exactly: lowercase t does not count as success.
        assertFalse(new ResultVO<>().setStatus("t").successStatus());
    }

    @Test
    void threeStringErrorTakesMsgCodeFirst() {
        // With three strings the first is msgCode, the second msg and the third transId; with two,
        // the first is msg.
        ResultVO<Object> resultVO = ResultVO.error("E01", "bad", "trans-1");
        assertEquals("E01", resultVO.getMsgCode());
        assertEquals("bad", resultVO.getMsg());
        assertEquals("trans-1", resultVO.getTransId());
        assertEquals("bad", ResultVO.error("bad", "trans-2").getMsg());
    }

    @Test
    void customExceptionHandsItsFieldsAndCauseTraceOn() {
        CustomException inner = new CustomException("E02", "inner failure", 409, "trans-9",
                new IllegalStateException("root"));
        // The outer exception is given only a message and a cause, yet reports the inner one's
        // msgCode, msg, code and transId.
        CustomException outer = new CustomException("outer", inner);
        assertEquals("E02", outer.getMsgCode());
        assertEquals("inner failure", outer.getMsg());
        assertEquals(409, outer.getCode());
        assertEquals("trans-9", outer.getTransId());

        ResultVO<Object> resultVO = ResultVO.error(outer);
        assertEquals("F", resultVO.getStatus());
        assertEquals(409, resultVO.getCode());
        assertEquals("trans-9", resultVO.getTransId());
        assertTrue(resultVO.getException().contains("inner failure"));

        ResultVO<Object> noCode = ResultVO.error(new CustomException("E03", "plain"));
        // Without an explicit code the error result gets 500, and a transId is filled in when none
        // was given.
        assertEquals(500, noCode.getCode());
        assertEquals("plain", noCode.getMsg());
        assertFalse(noCode.getTransId().isEmpty());

        CustomException noCause = new CustomException();
        noCause.setMsg("no cause");
        ResultVO<Object> withoutTrace = ResultVO.error(noCause);
        assertEquals("no cause", withoutTrace.getMsg());
        // A CustomException built with no arguments leaves the exception field null.
        assertNull(withoutTrace.getException());
    }

    @Test
    void otherExceptionsHideTheirMessage() {
        ResultVO<Object> resultVO = ResultVO.error(new IllegalArgumentException("secret detail"));
        // Any other exception's message is replaced by a fixed generic text with no msgCode, while
        // the trace still holds the original message.
        assertEquals("服务运行异常", resultVO.getMsg());
        assertNull(resultVO.getMsgCode());
        assertTrue(resultVO.getException().contains("secret detail"));
    }

    @Test
    void setErrorKeepsCodeAndTransIdAndTwoArgumentFormKeepsTrace() {
        ResultVO<String> resultVO = ResultVO.success("data", "trans-3");
        // setError on an existing success result changes status and msgCode but keeps its code 200
        // and its transId.
        resultVO.setError(new CustomException("E04", "failed"));
        assertEquals("F", resultVO.getStatus());
        assertEquals("E04", resultVO.getMsgCode());
        assertEquals(200, resultVO.getCode());
        assertEquals("trans-3", resultVO.getTransId());
        String trace = resultVO.getException();

        // The two-string setError leaves the trace recorded by the previous setError in place.
        resultVO.setError("E05", "again");
        assertEquals("again", resultVO.getMsg());
        assertEquals(trace, resultVO.getException());

        // A non-custom exception clears the earlier msgCode and takes the generic message.
        resultVO.setError(new RuntimeException("x"));
        assertNull(resultVO.getMsgCode());
        assertEquals("服务运行异常", resultVO.getMsg());
    }

    @Test
    void toStringIsJsonWithoutNullFields() {
        String json = ResultVO.error("E06", "bad", "trans-4").toString();
        assertTrue(json.contains("\"msgCode\":\"E06\""), json);
        // The result and exception fields are null here, so their keys must not appear at all.
        assertFalse(json.contains("result"), json);
        assertFalse(json.contains("exception"), json);
    }
}
