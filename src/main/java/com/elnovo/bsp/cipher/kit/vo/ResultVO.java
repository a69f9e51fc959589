/*
 * Builds uniform response envelopes. Every static success and error factory ends in restResult,
 * which fills code, status, message code, message, stack-trace text and trace id. Successes carry
 * status "T" and code 200, which drops to 204 when the payload is empty. Errors carry "F" and 500
 * unless another code is passed. A factory given no trace id makes a fresh hutool ObjectId string,
 * and the setError methods mark an existing object failed in place.
 */
package com.elnovo.bsp.cipher.kit.vo;

import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.elnovo.bsp.cipher.kit.exception.CustomException;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.io.Serializable;

/**
 * 标准返回响应对象
 */
@Getter
@Setter
@Accessors(chain = true)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ResultVO<T> implements Serializable {
	/**
	 * 业务结果
	 */
	private T result;

	/**
	 * 执行状态：T 成功，F 失败
	 */
	private String status;
	/**
	 * HTTP StatusCode
	 */
	private Integer code;

	/**
	 * 错误编码
	 */
	private String msgCode;

	/**
	 * 错误描述
	 */
	private String msg;

	/**
	 * 异常信息
	 */
	private String exception;

	/**
	 * 返回客户端响应时间
	 */
	private Long responseTime;

	/**
	 * 入参大小
	 */
	private String inParamSize;

	/**
	 * 全链路追踪ID
	 */
	private String transId;

	private String secret;

	private Long timeStamp;

	/**
	 * 判断响应是否执行成功
	 */
	public boolean successStatus() {
		// StrUtil.equals is null-safe, so an object whose status was never set reports false
		// instead of throwing.
		return StrUtil.equals(status, "T");
	}

	public static <T> ResultVO<T> success() {
		// Code 204 is passed directly because there is no payload.
		return restResult(null, 204, "T", null, null, null, IdUtil.objectId());
	}

	public static <T> ResultVO<T> success(T data) {
		// The 200 here still becomes 204 in restResult when data is null or empty, for example an
		// empty string, list or map.
		return restResult(data, 200, "T", null, null, null, IdUtil.objectId());
	}

	public static <T> ResultVO<T> success(T data, String transId) {
		return restResult(data, 200, "T", null, null, null, transId);
	}

	public static <T> ResultVO<T> success(T data, String msg, String transId) {
		return restResult(data, 200, "T", null, msg, null, transId);
	}

	public static <T> ResultVO<T> error() {
		return restResult(null, 500, "F", null, null, null, IdUtil.objectId());
	}

	public static <T> ResultVO<T> error(String msg) {
		return restResult(null, 500, "F", null, msg, null, IdUtil.objectId());
	}

	public static <T> ResultVO<T> error(Integer code, String msg) {
		return restResult(null, code, "F", null, msg, null, IdUtil.objectId());
	}

	public static <T> ResultVO<T> error(Integer code, String msg, String msgCode) {
		return restResult(null, code, "F", msgCode, msg, null, IdUtil.objectId());
	}

	public static <T> ResultVO<T> error(String msg, String transId) {
		return restResult(null, 500, "F", null, msg, null, transId);
	}

	public static <T> ResultVO<T> error(String msg, Throwable throwable) {
		return restResult(null, 500, "F", null, msg, stacktrace(throwable),
			IdUtil.objectId());
	}

	/**
	 * With three strings the first is the message code and the last the trace id. In the
	 * two-string form the first is the message.
	 */
	public static <T> ResultVO<T> error(String msgCode, String msg,  String transId) {
		return restResult(null, 500, "F", msgCode, msg, null, transId);
	}

	public static <T> ResultVO<T> error(String msgCode, String msg, String transId, Throwable throwable) {
		return restResult(null, 500, "F", msgCode, msg,
			stacktrace(throwable), transId);
	}

	public static <T> ResultVO<T> error(String msgCode, String msg, Throwable throwable) {
		return restResult(null, 500, "F", msgCode, msg,
			stacktrace(throwable), IdUtil.objectId());
	}

	public static <T> ResultVO<T> error(Integer code, String msgCode, String msg, Throwable throwable) {
		return restResult(null, code, "F", msgCode, msg, stacktrace(throwable), IdUtil.objectId());
	}

	public static <T> ResultVO<T> error(Integer code, String msg, Throwable throwable) {
		return restResult(null, code, "F", null, msg, stacktrace(throwable), IdUtil.objectId());
	}

	/**
	 * A non-blank trace id carried by a CustomException is kept so the error stays on the caller's
	 * trace. Otherwise, including for a blank id, a new ObjectId is used.
	 */
	public static <T> ResultVO<T> error(Throwable throwable) {
		String transId = IdUtil.objectId();
		if(throwable instanceof CustomException){
			CustomException customException = (CustomException)throwable;
			if(StrUtil.isNotBlank(customException.getTransId())){
				transId = customException.getTransId();
			}
		}
		return error(throwable, transId);
	}

	public static <T> ResultVO<T> error(Throwable throwable, String transId) {
		if (throwable instanceof CustomException) {
			CustomException customException = (CustomException) throwable;
			// Falls back to 500 when the CustomException carries no code of its own.
			Integer code = 500;
			if (null != customException.getCode()) {
				code = customException.getCode();
			}
			// The stack trace comes from the exception's cause, not the exception itself, so a
			// CustomException with no cause yields a null exception field.
			return restResult(null, code, "F", customException.getMsgCode(), customException.getMsg(),
					stacktrace(customException.getCause()), transId);
		}
		// Any other throwable gets the generic service-runtime-error message and its own stack
		// trace.
		return restResult(null, 500, "F", null, "服务运行异常",
				stacktrace(throwable), transId);
	}

	/**
	 * The stack trace as text; none without a throwable.
	 */
	private static String stacktrace(Throwable throwable) {
		return throwable == null ? null : ExceptionUtil.stacktraceToString(throwable);
	}

	private static <T> ResultVO<T> restResult(T data, Integer code, String status, String msgCode, String msg,
			String exception, String transId) {
		// 成功但无数据时返回 204
		if (200 == code && ObjectUtil.isEmpty(data)) {
			code = 204;
		}
		// responseTime, inParamSize, secret and timeStamp are not set here and stay null.
		ResultVO<T> apiResult = new ResultVO<>();
		apiResult.setCode(code);
		apiResult.setStatus(status);
		apiResult.setResult(data);
		apiResult.setTransId(transId);
		apiResult.setMsgCode(msgCode);
		apiResult.setException(exception);
		apiResult.setMsg(msg);
		return apiResult;
	}

	/**
	 * Unlike the factories, this leaves code and transId untouched and uses the exception's own
	 * trace, not its cause's. A null throwable gets the generic message and a null exception
	 * field.
	 */
	public void setError(Throwable throwable) {
		if (throwable instanceof CustomException) {
			CustomException exception = (CustomException) throwable;
			this.setMsgCode(exception.getMsgCode());
			this.setMsg(exception.getMsg());
		} else {
			this.setMsgCode(null);
			this.setMsg("服务运行异常");
		}
		this.setStatus("F");
		this.setException(stacktrace(throwable));
	}

	/**
	 * The exception field keeps its earlier value. The three-argument form replaces it.
	 */
	public void setError(String msgCode, String msg) {
		this.setStatus("F");
		this.setMsgCode(msgCode);
		this.setMsg(msg);
	}

	public void setError(String msgCode, String msg, String exception) {
		this.setStatus("F");
		this.setMsgCode(msgCode);
		this.setMsg(msg);
		this.setException(exception);
	}

	@Override
	public String toString() {
		// Passing true to parseObj drops null fields, so the JSON carries only what was set.
		return JSONUtil.toJsonStr(JSONUtil.parseObj(this, true));
	}
}
