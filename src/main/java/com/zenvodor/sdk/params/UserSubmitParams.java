/*
 * Holds the role data for one report event and converts it to and from a map or JSON. The data is
 * the event type, server, role, level, money and VIP level. PayParams nests this object under
 * "user_info". The TYPE_ constants name the event kinds. DataType marks ints meant to hold one of
 * them, but it is kept in source only, so nothing checks the value at runtime. toMap writes every
 * field, even nulls, and fromJson turns missing numbers into 0 and missing strings into null.
 */
package com.zenvodor.sdk.params;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 角色上报参数封装类
 */
public class UserSubmitParams {
    // === 常量定义 ===
    /** 选择区服 */
    public static final int TYPE_SELECT_SERVER = 1;
    /** 创建角色 */
    public static final int TYPE_CREATE_ROLE = 2;
    /** 进入游戏 */
    public static final int TYPE_ENTER_GAME = 3;
    /** 角色升级 */
    public static final int TYPE_LEVEL_UP = 4;
    /** 退出游戏 */
    public static final int TYPE_EXIT_GAME = 5;
    /** 支付 */
    public static final int TYPE_PAY = 6;

    /** 数据类型标注，取值为上述 TYPE_ 常量 */
    @Retention(RetentionPolicy.SOURCE)
    public @interface DataType {}

    // === 角色信息 ===
    private int dataType;          // 数据类型（使用本类中的 TYPE_ 常量）
    private String serverId;       // 区服ID
    private String serverName;     // 区服名称
    private String roleId;         // 角色ID
    private String roleName;       // 角色名称
    /**
     * Starts at 0 until set, and fromJson also gives 0 when "role_level" is missing.
     */
    private int roleLevel;         // 角色等级

    // === 其他信息 ===
    private int moneyNum;          // 金币数量
    /**
     * Kept as a String while roleLevel is an int, so it is copied into the map and JSON as text.
     */
    private String vipLevel;       // VIP等级

    /**
     * A new instance has dataType 0, which matches no TYPE_ constant (they run from 1 to 6), and
     * null strings.
     */
    public UserSubmitParams() {
    }

    /**
     * 转换为 Map（用于 JSON 序列化）
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        // Unlike PayParams.toMap, nothing here is skipped when null. HashMap accepts null values,
        // so a null roleId still appears under "role_id".
        map.put("data_type", dataType);
        map.put("role_id", roleId);
        map.put("role_name", roleName);
        map.put("role_level", roleLevel);
        map.put("server_id", serverId);
        map.put("server_name", serverName);
        map.put("money_num", moneyNum);
        map.put("vip_level", vipLevel);

        return map;
    }

    /**
     * 从 JSON 字符串创建 UserSubmitParams
     * 
     * @param json JSON 字符串
     * @return UserSubmitParams 对象
     * @throws JSONException 如果 JSON 解析失败
     */
    public static UserSubmitParams fromJson(String json) throws JSONException {
        // Malformed JSON text makes this constructor throw JSONException to the caller.
        JSONObject jsonObj = new JSONObject(json);
        UserSubmitParams params = new UserSubmitParams();
        // A missing "data_type" gives 0, which is not a TYPE_ constant.
        params.setDataType(jsonObj.optInt("data_type", 0));
        // A missing key or a JSON null gives null. A non-string value is stored as its text.
        params.setRoleId(jsonObj.optString("role_id", null));
        params.setRoleName(jsonObj.optString("role_name", null));
        params.setRoleLevel(jsonObj.optInt("role_level", 0));

        params.setServerId(jsonObj.optString("server_id", null));
        params.setServerName(jsonObj.optString("server_name", null));

        // A missing "money_num" gives 0, and a decimal number is cut to its int part by optInt, so
        // 12.7 becomes 12.
        params.setMoneyNum(jsonObj.optInt("money_num", 0));
        params.setVipLevel(jsonObj.optString("vip_level", null));

        return params;
    }

    /**
     * 数据类型
     *
     * @return 数据类型
     */
    @DataType
    public int getDataType() {
        return dataType;
    }

    /**
     * 数据类型
     * 
     * @param dataType 数据类型
     */
    public void setDataType(@DataType int dataType) {
        // DataType has SOURCE retention, so any int is stored as given. For example, 7 is accepted
        // even though no constant has that value.
        this.dataType = dataType;
    }

    /**
     * 角色ID
     */
    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    /**
     * 角色名称
     */
    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    /**
     * 角色等级
     */
    public int getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(int roleLevel) {
        this.roleLevel = roleLevel;
    }

    /**
     * 区服ID
     */
    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    /**
     * 区服名称
     */
    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    /**
     * 金币数量
     */
    public int getMoneyNum() {
        return moneyNum;
    }

    public void setMoneyNum(int moneyNum) {
        this.moneyNum = moneyNum;
    }

    /**
     * VIP等级
     */
    public String getVipLevel() {
        return vipLevel;
    }

    public void setVipLevel(String vipLevel) {
        this.vipLevel = vipLevel;
    }

    /**
     * Null strings print as the text null inside the quotes.
     */
    @Override
    public String toString() {
        return "UserSubmitParams{" +
                "dataType=" + dataType +
                ", roleId='" + roleId + '\'' +
                ", roleName='" + roleName + '\'' +
                ", roleLevel=" + roleLevel +
                ", serverId='" + serverId + '\'' +
                ", serverName='" + serverName + '\'' +
                ", moneyNum=" + moneyNum +
                ", vipLevel='" + vipLevel + '\'' +
                '}';
    }

    public void validate() {
    }
}
