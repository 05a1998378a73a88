/*
 * Maps numeric error codes to the Chinese messages used by TecTokenException. A code without a
 * case gives 未知错误: followed by the number, so 999 gives 未知错误:999.
 */
package com.pelverix.exception;

/**
 * 错误码及其说明.
 */
public class TecError {

    public static String getErrorMessage(int n) {
        switch (n) {
        case 401:
            return "无效的验证公钥";
        case 403:
            return "不支持的摘要算法";
        case 404:
            return "不支持的签名算法";
        case 502:
            return "DER编解码失败";
        case 602:
            return "时间戳内容类型不是TSTInfo";
        case 603:
            return "时间戳摘要数据错误";
        case 604:
            return "未设置时间戳签名证书";
        case 605:
            return "未找到时间戳签名者信息";
        case 606:
            return "时间戳生成时间格式错误";
        default:
            return "未知错误:" + n;
        }
    }
}
