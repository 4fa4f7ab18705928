package com.zenvodor.sdk.service;

import com.zenvodor.sdk.ZenvodorSDK;
import com.zenvodor.sdk.callback.RAuth;
import com.zenvodor.sdk.manager.UserManager;
import com.zenvodor.sdk.params.SDKParams;
import com.zenvodor.sdk.utils.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * 服务环境地址管理
 * 管理不同环境下的基础URL和路径拼接
 */
public final class ApiEnvironment {

    /** 环境类型常量 */
    public static final class Env {
        /** 开发环境 */
        public static final int DEV = 0;
        /** 灰度环境 */
        public static final int BETA = 1;
        /** 正式环境 */
        public static final int PROD = 2;
        /** 海外灰度环境 */
        public static final int OS_BETA = 3;
        /** 海外正式环境 */
        public static final int OS_PROD = 4;

        private Env() {
            // 防止实例化
        }
    }

    /** 不同环境的基础URL映射 */
    private static final Map<Integer, String> BASE_URLS = new HashMap<Integer, String>() {{
        put(Env.DEV, "http://dev.api.example");
        put(Env.BETA, "https://beta.api.example");
        put(Env.PROD, "https://gold.api.example");
        put(Env.OS_BETA, "https://osbeta.api.example");
        put(Env.OS_PROD, "https://osgold.api.example");
    }};

    /** API版本号 */
    private static final String API_VERSION = "v3";

    /** 当前环境 */
    private static int currentEnv = Env.BETA;

    /**
     * 设置当前环境
     * @param env 环境类型
     */
    public static void setEnvironment(int env) {
        // An unknown env switches to PROD instead of keeping the current one, so a bad value in a
        // test build points requests at production.
        if (!BASE_URLS.containsKey(env)) {
            Logger.w("Invalid environment type: " + env + ", using PROD instead");
            currentEnv = Env.PROD;
            return;
        }
        currentEnv = env;
    }

    /**
     * 获取当前环境
     * @return 当前环境类型
     */
    public static int getEnvironment() {
        return currentEnv;
    }

    /** 构造函数私有化 */
    private ApiEnvironment() {
    }

    /**
     * 获取当前环境的基础URL
     * @return 基础URL
     */
    public static String getBaseUrl() {
        // The apiUrl setting of zenvodor_profile.properties, when present, replaces the env's URL.
        SDKParams params = ZenvodorSDK.getInstance().getSdkParams();
        if (params != null && params.contains("apiUrl")) {
            return params.getString("apiUrl");
        }
        // currentEnv starts as BETA and setEnvironment only stores keys of BASE_URLS or PROD, so a
        // URL is found here; "" is returned only if PROD is missing too.
        String baseUrl = BASE_URLS.get(currentEnv);
        if (baseUrl == null) {
            // Fallback to production URL if current environment is not found
            baseUrl = BASE_URLS.get(Env.PROD);
        }
        return baseUrl != null ? baseUrl : "";
    }

    /**
     * 获取完整的请求路径
     * @param serviceName 服务名（如 "user", "service_shop"）
     * @param path 接口路径（如 "/uuid/uid/login"）
     * @param version api版本号，可选，默认使用v3
     * @return 完整的URL路径
     */
    public static String getPath(String serviceName, String path, String version) {
        String apiVersion = (version == null) ? API_VERSION : version;
        // Runs of slashes not preceded by ':' collapse to one, keeping the scheme's "//". A path
        // without a leading slash is glued to the version, e.g. "v3" + "x" gives "v3x".
        String fullPath = getBaseUrl() + "/" + serviceName + "/api/" + apiVersion + path;
        // 优化URL路径，避免双斜杠
        return fullPath.replaceAll("(?<!:)//+", "/");
    }

    /**
     * 获取带Authorization头部的请求头
     * @return HTTP请求头Map
     */
    public static HashMap<String, String> getUuidHeader() {
        RAuth auth = UserManager.getInstance().getCurrentUser();
        // With no current user the header is "Bearer " with an empty token, and the server refuses.
        String uuidToken = auth != null ? auth.getUuidToken() : "";
        return new HashMap<String, String>() {{
            put("Authorization", "Bearer " + uuidToken);
        }};
    }

    /**
     * 获取带Authorization头部的请求头
     * @return HTTP请求头Map
     */
    public static HashMap<String, String> getUidHeader() {
        RAuth auth = UserManager.getInstance().getCurrentUser();
        // With no current user the header is "Bearer " with an empty token.
        String uidToken = auth != null ? auth.getUidToken() : "";
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + uidToken);
        return new HashMap<>(headers);
    }

}
