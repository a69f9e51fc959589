package com.elnovo.bsp.cipher.kit.vo;

import lombok.Data;

/**
 * TOKEN 信息
 */
@Data
public class TokenVO {

    /**
     * 服务端地址
     */
    private String url;

    /**
     * 客户端数据区
     */
    private String clientStr;

    /**
     * 服务提供方
     */
    private String aspCode;

    /**
     * 应用ID
     */
    private String appId;

    /**
     * 医院代码
     */
    private String orgCode;

    /**
     * 医院分院区代码
     */
    private String branchCode;

    /**
     * 医保结算单证号
     */
    private String medicalCombo;

    /**
     * 操作员工号
     */
    private String operatorNo;

    /**
     * 单次业务超时时长
     */
    private Integer timeout;

}
