/*
 * Shared constants for status flags, the T/F flags, paging parameter names, the UTF-8 charset name
 * and the cache-key prefix.
 */
package com.elnovo.bsp.cipher.kit.constant;

/**
 * 通用常量
 */
public interface CommonConstants {

    /**
     * Prefix of the token cache keys built in HsopToken, for example "gl:" + aspCode + ":" + appId
     * + ":getToken".
     */
    String GLOBALLY = "gl:";

    /**
     * 租户Code
     */
    String TENANT_CODE = "TENANT-CODE";
    /**
     * 删除标记状态
     */
    String STATUS_DEL = "1";

    /**
     * 正常状态
     */
    String STATUS_NORMAL = "0";

    /**
     * 异常状态
     */
    String STATUS_ABNORMAL = "1";

    /**
     * 预警状态
     */
    String STATUS_WARNING = "2";

    /**
     * 密码错误被锁
     */
    String STATUS_LOCK = "9";

    /**
     * 菜单树根节点Id
     */
    Long MENU_TREE_ROOT_ID = -1L;

    /**
     * 编码
     */
    String UTF8 = "UTF-8";

    /**
     * 是
     */
    String TRUE = "T";

    /**
     * 否
     */
    String FALSE = "F";

    /**
     * 页码
     */
    String PAGE_NO = "pageNo";
    /**
     * 每页记录数
     */
    String PAGE_SIZE = "pageSize";


}
