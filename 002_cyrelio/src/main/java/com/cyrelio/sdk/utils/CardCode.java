/*
 * Defines the integer result codes used across the SDK's reader paths (port, card reading, SAM,
 * SIM, server login, Bluetooth, NFC and USB) and turns a code into Chinese text for display or
 * logs. The constants are plain static final ints, so callers compare them directly and the switch
 * in errorCodeDescription can use them as case labels. Each message literal in the switch is
 * written separately from the doc comment of the matching constant, so changing a meaning means
 * editing both. Codes without a case fall to a generic message that embeds the number.
 */
package com.cyrelio.sdk.utils;

/**
 * Has no instance state; everything is reached statically, as in
 * CardCode.errorCodeDescription(CardCode.KT8000_Timeout).
 */
public class CardCode {

    /**
     * 操作成功
     */
    public static final int KT8000_Success = 0;
    /**
     * 端口打开失败、端口尚未打开、端口号不合法
     */
    public static final int KT8000_PortError = 1;
    /**
     * 接收超时，在规定时间内未收到数据
     */
    public static final int KT8000_Timeout = 2;
    /**
     * 数据传输错误
     */
    public static final int KT8000_TranslateError = 3;
    /**
     * SAM_A 串口不可用，只 串口不可用，只 有 SDT_GetCOMBaud
     * SDT_GetCOMBaud 函数 返回 ,not useful
     */
    public static final int KT8000_COMUseless = 5;
    /**
     * 操作成功
     */
    public static final int KT8000_OperationSuccess = 144;
    /**
     * 解析照片出错
     */
    public static final int KT8000_WltUnpackError = 6;
    /**
     * 服务器未连接
     */
    public static final int KT8000_ConnectServerError = 7;
    /**
     * 参数为空或错误
     */
    public static final int KT8000_ParamError = 8;
    /**
     * 打开文件失败
     */
    public static final int KT8000_OpenFileError = 9;
    /**
     * 接收业务终端数据的校验和错
     */
    public static final int KT8000_CheckSumError = 16;
    /**
     * 接收业务终端数据的长度错
     */
    public static final int KT8000_DataLengthError = 17;
    /**
     * 接收业务终端的命令错误
     */
    public static final int KT8000_CommandError = 33;
    /**
     * 越权操作
     */
    public static final int KT8000_UnauthorizedOperation = 35;
    /**
     * 无法识别的错误
     */
    public static final int KT8000_UnrecorgnizeError = 36;
    /**
     * 居民身份证认证SAM_A失败
     */
    public static final int KT8000_SAMVAuthFailed = 49;
    /**
     * SAM_A认证居民身份证居民身份证失败
     */
    public static final int KT8000_CardAuthFailed = 50;
    /**
     * 信息验证失败
     */
    public static final int KT8000_VerifyInfoFailed = 51;
    /**
     * 指纹信息验证错误
     */
    public static final int KT8000_FingerprintError = 55;
    /**
     * 信息长度错误
     */
    public static final int KT8000_InfoLenError = 63;
    /**
     * 错误的卡
     */
    public static final int KT8000_WrongCard = 64;
    /**
     * 读居民身份证操作失败
     */
    public static final int KT8000_ReadCardFailed = 65;
    /**
     * 取随机数失败
     */
    public static final int KT8000_RandonNumFailed = 71;
    /**
     * SAM_A 自检失败，不能接收命令
     */
    public static final int KT8000_SAMVSelfCheckError = 96;
    /**
     * SAM_A 没经过授权 ，无法使用
     */
    public static final int KT8000_NoAuthSAMV = 102;
    /**
     * 远程samv设备错误
     */
    public static final int KT8000_RemoteSAMVDeviceError = 103;
    /**
     * 远程获取samv失败
     */
    public static final int KT8000_ClaimRemoteSAMVError = 105;
    /**
     * 远程获取samv超时
     */
    public static final int KT8000_BindRemoteSAMVError = 106;
    /**
     * sim卡未插入
     */
    public static final int KT8000_SIMCardNotInsert = 113;
    /**
     * sim卡插入但不识别
     */
    public static final int KT8000_SIMCardUnrecorgnize = 114;
    /**
     * sim卡插入但还未成功读取
     */
    public static final int KT8000_SIMCardNotRead = 115;
    /**
     * sim卡插入但还未初始化
     */
    public static final int KT8000_SIMCardNotInit = 116;
    /**
     * 寻找居民身份证失败
     */
    public static final int KT8000_FindCardError = 128;
    /**
     * 选取居民身份证失败
     */
    public static final int KT8000_SelectCardError = 129;
    /**
     * 居民身份证中无此项内容
     */
    public static final int KT8000_NotContent = 145;
    /**
     * 寻找居民身份证成功
     */
    public static final int KT8000_FindCardSuccess = 159;

    /**
     * 未知错误
     */
    public static final int KT8000_UnknownError = 160;
    /**
     * 文件已打开，请不要重复操作
     */
    public static final int KT8000_AlreadyOpened = 161;
    /**
     * 解密失败
     */
    public static final int KT8000_DecryptError = 162;
    /**
     * 不支持的设备
     */
    public static final int KT8000_DeviceNotSupport = 163;
    /**
     * 超过最大用户数量
     */
    public static final int KT8000_UserQuota = 164;
    /**
     * 读取数据格式错误
     */
    public static final int KT8000_PreReadError = 177;
    /**
     * 登录失败
     */
    public static final int KT8000_LoginCMSError = 178;
    /**
     * 操作未完成
     */
    public static final int KT8000_SemaphoreError = 179;
    /**
     * 状态错误
     */
    public static final int KT8000_StateError = 180;
    /**
     * 未登录
     */
    public static final int KT8000_NeedLogin = 181;
    /**
     * 用户名与密码不匹配
     */
    public static final int KT8000_PwdError = 182;
    /**
     * 用户名不存在
     */
    public static final int KT8000_UnKnownUser = 183;
    /**
     * 用户被限制登陆
     */
    public static final int KT8000_LimitedUser = 184;
    /**
     * 无可用解码集群
     */
    public static final int KT8000_NoAvailableDecoder = 185;
    /**
     * 蓝牙未连接
     */
    public static final int KT8000_BTH_Unconnceted = 186;
    /**
     * 蓝牙连接异常断开
     */
    public static final int KT8000_BTH_Broken = 187;
    /**
     * 数据接收长度不符合要求，是否距离蓝牙过远
     */
    public static final int KT8000_BTH_BLOCK = 188;
    /**
     * Has no case in errorCodeDescription, so 189 yields the default text 错误码189无法解析; the same
     * holds for 190 and 191 below.
     */
    public static final int KT8000_BLE_SERVICE_FAIL = 189;
    /**
     * Shares the Bluetooth range 186 to 192. New codes need values not yet used, because a
     * repeated value cannot serve as a second case label.
     */
    public static final int KT8000_BTH_WRITE_FAIL = 190; // 连接蓝牙遭遇异常断裂
    /**
     * 连接蓝牙遭遇异常检测不到数据
     */
    public static final int KT8000_BTH_READ_FAIL = 191;
    /**
     * 射频未打开
     */
    public static final int KT8000_RadioFrequency_UnOpen = 192;
    /**
     * 射频未关闭
     */
    public static final int KT8000_RadioFrequency_UnClose = 1;
    // NFC 相关错误码
    /**
     * 读取未完成
     */
    public static final int KT8000_READ_UNFINISHED = 208;
    /**
     * 身份证移动，读取失败
     */
    public static final int KT8000_NFC_TagLost = 209;
    /**
     * 不是Tech格式的卡
     */
    public static final int KT8000_NFC_TECH_NotDiscover = 210;
    /**
     * 不是NfcB模式卡
     */
    public static final int KT8000_NFC_NFCB_NotDiscover = 211;
    /**
     * 获取到的tag为空
     */
    public static final int KT8000_NFC_NULL_TAG = 213;

    // Usb相关错误码
    /**
     * usb口没有插入设备，或插入不识别
     */
    public static final int KT8000_OTG_Unconnected = 217;
    /**
     * OTG设备没有获取到许可
     */
    public static final int KT8000_OTG_PermissionDenied = 218;
    /**
     * 设备vid或pid不满足要求
     */
    public static final int KT8000_OTG_Unmatched = 219;
    /**
     * 数据丢失
     */
    public static final int KT8000_OTG_PacketLost = 220;
    /**
     * 接口声明失败
     */
    public static final int KT8000_OTG_ClaimInterfaceError = 221;
    /**
     * USB串口未连接
     */
    public static final int KT8000_SERIAL_Unconnected = 225;
    /**
     * 设备未授权
     */
    public static final int KT8000_DEVICE_Unauthorized = 226;
    /**
     * 不支持该操作
     */
    public static final int KT8000_Unsupport_Operation = 240;
    /**
     * APDU响应错误
     */
    public static final int KT8000_APDUResponse_Error = 241;

    /**
     * 描述通信过程中的特殊问题或异常等
     *
     * @param errorCode 错误码
     * @return 翻译到错误码的含义或说明
     */
    public static String errorCodeDescription(int errorCode) {
        // The lookup never throws and never returns null: any int, negatives included, gets text.
        String errorMessage = String.valueOf(errorCode);
        // Case labels must be compile-time constants, which these static final ints are, and Java
        // rejects two labels with the same value.
        switch (errorCode) {
            // The two success codes 0 and 144 fall through to one message, so
            // errorCodeDescription(0) and errorCodeDescription(144) both return 操作成功.
            case KT8000_Success:
            case KT8000_OperationSuccess:
                errorMessage = "操作成功";
                break;
            // 159 reports a found card, a success outcome kept apart from the two general success
            // codes.
            case KT8000_FindCardSuccess:
                errorMessage = "寻找居民身份证成功";
                break;
            // KT8000_RadioFrequency_UnClose also equals 1, so this port message is returned for it
            // too; a separate case for it would repeat label 1 and not compile.
            case KT8000_PortError:
                errorMessage = "端口打开失败、端口尚未打开、端口号不合法";
                break;
            // Codes 1 to 9 cover local transport, parameters and files; 4 has no constant and
            // reaches the default branch.
            case KT8000_Timeout:
                errorMessage = "接收超时，在规定时间内未收到数据";
                break;
            case KT8000_TranslateError:
                errorMessage = "数据传输错误";
                break;
            case KT8000_COMUseless:
                errorMessage = "SAM_A 串口不可用，只 串口不可用，只 有 SDT_GetCOMBaud SDT_GetCOMBaud 函数 返,not useful";
                break;
            case KT8000_WltUnpackError:
                errorMessage = "解析照片出错";
                break;
            case KT8000_ConnectServerError:
                errorMessage = "服务器未连接";
                break;
            case KT8000_ParamError:
                errorMessage = "参数为空或错误";
                break;
            case KT8000_OpenFileError:
                errorMessage = "打开文件失败";
                break;
            // Codes 16 to 36 describe problems with what the business terminal sent: checksum,
            // length, command, permission or an unrecognized error.
            case KT8000_CheckSumError:
                errorMessage = "接收业务终端数据的校验和错";
                break;
            case KT8000_DataLengthError:
                errorMessage = "接收业务终端数据的长度错";
                break;
            case KT8000_CommandError:
                errorMessage = "接收业务终端的命令错误";
                break;
            case KT8000_UnauthorizedOperation:
                errorMessage = "越权操作";
                break;
            case KT8000_UnrecorgnizeError:
                errorMessage = "无法识别的错误";
                break;
            // Codes 49 to 71 cover the mutual check between card and SAM_A, information checks,
            // and the card read itself.
            case KT8000_SAMVAuthFailed:
                errorMessage = "居民身份证认证SAM_A失败";
                break;
            case KT8000_CardAuthFailed:
                errorMessage = "SAM_A认证居民身份证居民身份证失败";
                break;
            case KT8000_VerifyInfoFailed:
                errorMessage = "信息验证失败";
                break;
            case KT8000_FingerprintError:
                errorMessage = "指纹信息验证错误";
                break;
            case KT8000_InfoLenError:
                errorMessage = "信息长度错误";
                break;
            case KT8000_WrongCard:
                errorMessage = "错误的卡";
                break;
            case KT8000_ReadCardFailed:
                errorMessage = "读居民身份证操作失败";
                break;
            case KT8000_RandonNumFailed:
                errorMessage = "取随机数失败";
                break;
            // Codes 96 to 106 concern the SAM_A state and the remote samv service; 104 has no
            // constant and falls to the default branch.
            case KT8000_SAMVSelfCheckError:
                errorMessage = "SAM_A 自检失败，不能接收命令";
                break;
            case KT8000_NoAuthSAMV:
                errorMessage = "SAM_A 没经过授权 ，无法使用";
                break;
            case KT8000_RemoteSAMVDeviceError:
                errorMessage = "远程samv设备错误";
                break;
            case KT8000_ClaimRemoteSAMVError:
                errorMessage = "远程获取samv失败";
                break;
            case KT8000_BindRemoteSAMVError:
                errorMessage = "远程获取samv超时";
                break;
            // Codes 113 to 116 describe SIM card states, from not inserted to not yet initialised.
            case KT8000_SIMCardNotInsert:
                errorMessage = "sim卡未插入";
                break;
            case KT8000_SIMCardUnrecorgnize:
                errorMessage = "sim卡插入但不识别";
                break;
            case KT8000_SIMCardNotRead:
                errorMessage = "sim卡插入但还未成功读取";
                break;
            case KT8000_SIMCardNotInit:
                errorMessage = "sim卡插入但还未初始化";
                break;
            // 128, 129 and 145 are the card search, select and missing-item results; 145 sits next
            // to 144, the success code.
            case KT8000_FindCardError:
                errorMessage = "寻找居民身份证失败";
                break;
            case KT8000_SelectCardError:
                errorMessage = "选取居民身份证失败";
                break;
            case KT8000_NotContent:
                errorMessage = "居民身份证中无此项内容";
                break;
            // Codes 160 to 185 cover decoding, device support, user quota, read format and the
            // login session: state, password, unknown or limited user, and no decoder available.
            case KT8000_UnknownError:
                errorMessage = "未知错误";
                break;
            case KT8000_AlreadyOpened:
                errorMessage = "文件已打开，请不要重复操作";
                break;
            case KT8000_DecryptError:
                errorMessage = "解密失败";
                break;
            case KT8000_DeviceNotSupport:
                errorMessage = "不支持的设备";
                break;
            case KT8000_UserQuota:
                errorMessage = "超过最大用户数量";
                break;
            case KT8000_PreReadError:
                errorMessage = "读取数据格式错误";
                break;
            case KT8000_LoginCMSError:
                errorMessage = "登录失败";
                break;
            case KT8000_SemaphoreError:
                errorMessage = "操作未完成";
                break;
            case KT8000_StateError:
                errorMessage = "状态错误";
                break;
            case KT8000_NeedLogin:
                errorMessage = "未登录";
                break;
            case KT8000_PwdError:
                errorMessage = "用户名与密码不匹配";
                break;
            case KT8000_UnKnownUser:
                errorMessage = "用户名不存在";
                break;
            case KT8000_LimitedUser:
                errorMessage = "用户被限制登陆";
                break;
            case KT8000_NoAvailableDecoder:
                errorMessage = "无可用解码集群";
                break;
            // Codes 186 to 188 are Bluetooth link states; 187 is what the Bluetooth reader stores
            // in retIDCard when a read fails on a live connection.
            case KT8000_BTH_Unconnceted:
                errorMessage = "蓝牙未连接";
                break;
            case KT8000_BTH_Broken:
                errorMessage = "蓝牙连接异常断开";
                break;
            // After 188 the switch jumps to 192, so 189, 190 and 191 reach the default branch.
            case KT8000_BTH_BLOCK:
                errorMessage = "数据接收长度不符合要求，是否距离蓝牙过远";
                break;
            // 192 is the radio-frequency-not-open state; its counterpart constant uses 1 and is
            // answered by the port case.
            case KT8000_RadioFrequency_UnOpen:
                errorMessage = "射频未打开";
                break;
            // Codes 208 to 213 are NFC read outcomes; 212 has no constant and reaches the default
            // branch.
            case KT8000_READ_UNFINISHED:
                errorMessage = "读取未完成";
                break;
            case KT8000_NFC_TagLost:
                errorMessage = "身份证移动，读取失败";
                break;
            case KT8000_NFC_TECH_NotDiscover:
                errorMessage = "不是Tech格式的卡";
                break;
            case KT8000_NFC_NFCB_NotDiscover:
                errorMessage = "不是NfcB模式卡";
                break;
            case KT8000_NFC_NULL_TAG:
                errorMessage = "获取到tag为空";
                break;
            // Codes 217 to 221 are USB OTG failures: no device, permission, vid or pid mismatch,
            // lost packets and interface claim.
            case KT8000_OTG_Unconnected:
                errorMessage = "usb口没有插入设备，或插入不识别";
                break;
            case KT8000_OTG_PermissionDenied:
                errorMessage = "OTG设备没有获取到许可";
                break;
            case KT8000_OTG_Unmatched:
                errorMessage = "设备vid或pid不满足要求";
                break;
            case KT8000_OTG_PacketLost:
                errorMessage = "数据丢失";
                break;
            case KT8000_OTG_ClaimInterfaceError:
                errorMessage = "接口声明失败";
                break;
            // 225 and 226 cover the USB serial link and device authorisation.
            case KT8000_SERIAL_Unconnected:
                errorMessage = "串口未打开";
                break;
            case KT8000_DEVICE_Unauthorized:
                errorMessage = "设备未授权";
                break;
            case KT8000_Unsupport_Operation:
                errorMessage = "不支持该操作";
                break;
            // 240 and 241 are the highest codes; 241 reports a bad APDU response.
            case KT8000_APDUResponse_Error:
                errorMessage = "APDU响应错误";
                break;
            // Any other value, such as 999 or -1, returns text like 错误码999无法解析 with the number
            // spliced in, so unknown codes remain traceable in logs.
            default:
                errorMessage = "错误码" + errorCode + "无法解析";
        }
        // Each case break leads here to return the chosen text.
        return errorMessage;

    }

}
