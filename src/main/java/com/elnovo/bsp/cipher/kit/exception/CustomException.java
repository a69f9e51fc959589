/*
 * Runtime exception that carries a message code, a numeric code, a message and a transaction id.
 * Constructors without a cause wrap the message in a new Exception. Constructors given a cause
 * pass it on, and when that cause is itself a CustomException they copy its four fields instead of
 * using their own arguments.
 */
package com.elnovo.bsp.cipher.kit.exception;

import lombok.Data;

/**
 * Lombok generates getters and setters for the four fields, which validCustomException reads from
 * a wrapped exception.
 */
@Data
public class CustomException extends RuntimeException {
    private String msgCode;
    private Integer code;
    private String msg;
    private String transId;
    public CustomException(){
    }
    public CustomException(String msg){
        // The cause is a new Exception holding msg, so getMessage() returns "java.lang.Exception:
        // " plus msg rather than msg alone.
        super(new Exception(msg));
        this.msg = msg;
    }

    public CustomException(String msg, Throwable e){
        super(e);
        // When e is a CustomException its fields have already been copied, so the msg argument is
        // discarded; new CustomException("x", inner) with inner.msg "y" ends with msg "y".
        if(validCustomException(e)) return;
        this.msg = msg;
    }

    public CustomException(String msgCode, String msg, Throwable e){
        super(e);
        if(validCustomException(e)) return;
        this.msgCode = msgCode;
        this.msg = msg;
    }

    public CustomException(String msgCode, String msg){
        super(new Exception(msg));
        this.msgCode = msgCode;
        this.msg = msg;
    }

    public CustomException(String msgCode, String msg, Integer code, Throwable e){
        super(e);
        if(validCustomException(e)) return;
        this.msgCode = msgCode;
        this.msg = msg;
        this.code = code;
    }

    public CustomException(String msgCode, String msg, Integer code){
        super(new Exception(msg));
        this.msgCode = msgCode;
        this.msg = msg;
        this.code = code;
    }

    public CustomException(String msgCode, String msg, String transId){
        super(new Exception(msg));
        this.msgCode = msgCode;
        this.msg = msg;
        this.transId = transId;
    }
    public CustomException(String msgCode, String msg, String transId, Throwable e){
        super(e);
        if(validCustomException(e)) return;
        this.msgCode = msgCode;
        this.msg = msg;
        this.transId = transId;
    }

    public CustomException(String msgCode, String msg, Integer code, String transId){
        super(new Exception(msg));
        this.msgCode = msgCode;
        this.msg = msg;
        this.code = code;
        this.transId = transId;
    }
    public CustomException(String msgCode, String msg, Integer code, String transId, Throwable e){
        super(e);
        if(validCustomException(e)) return;
        this.msgCode = msgCode;
        this.msg = msg;
        this.code = code;
        this.transId = transId;
    }
    /**
     * Returns true only for a CustomException cause, after copying code, msgCode, msg and transId
     * from it; callers then skip assigning their own arguments.
     */
    private boolean validCustomException(Throwable e){
        if (e instanceof CustomException) {
            this.code = ((CustomException) e).getCode();
            this.msgCode = ((CustomException) e).getMsgCode();
            this.msg = ((CustomException) e).getMsg();
            this.transId = ((CustomException) e).getTransId();
            return true;
        }
        return false;
    }
}
