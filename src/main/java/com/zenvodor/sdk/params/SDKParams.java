package com.zenvodor.sdk.params;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK参数配置类
 * 以Map方式存储配置参数，支持多种类型的获取方法
 */
public class SDKParams {
    /**
     * Values may be null, because HashMap keeps a null value under its key.
     */
    private final Map<String, String> configs;
    
    /**
     * 构造函数
     */
    public SDKParams() {
        this.configs = new HashMap<>();
    }
    
    /**
     * 根据配置Map构造SDKParams对象
     * 
     * @param configMap 配置Map，为null时不添加任何配置
     */
    public SDKParams(Map<String, String> configMap) {
        this();

        // A null map gives an empty instance. Copying goes through put, so each key keeps its last
        // value.
        if (configMap != null) {
            for (String key : configMap.keySet()) {
                put(key, configMap.get(key));
            }
        }
    }
    
    /**
     * 判断某个配置是否存在
     * 
     * @param key 配置键
     * @return 如果配置存在返回true，否则返回false
     */
    public boolean contains(String key) {
        return configs.containsKey(key);
    }
    
    /**
     * 添加配置
     * 
     * @param key 配置键
     * @param value 配置值
     */
    public void put(String key, String value) {
        // Overwrites any previous value for the key.
        configs.put(key, value);
    }
    
    /**
     * 获取String类型的配置值
     * 
     * @param key 配置键
     * @return 配置值，如果不存在则返回空字符串
     */
    public String getString(String key) {
        // A key stored with a null value returns null. Only an absent key gives "".
        if(configs.containsKey(key)) {
            return configs.get(key);
        }

        // An absent key gives "" rather than null, so the numeric getters below throw
        // NumberFormatException for it and getBoolean returns false.
        return "";
    }
    
    /**
     * 获取int类型的配置值
     * 
     * @param key 配置键
     * @return 配置值
     */
    public int getInt(String key) {
        // Non-numeric text, or a value outside the int range, makes parseInt throw
        // NumberFormatException. A key stored with a null value gives 0.
        String value = getString(key);
        return value == null ? 0 : Integer.parseInt(value);
    }
    
    /**
     * 获取float类型的配置值
     * 
     * @param key 配置键
     * @return 配置值，如果值为null则返回null
     */
    public Float getFloat(String key) {
        String value = getString(key);
        return value == null ? null : Float.parseFloat(value);
    }
    
    /**
     * 获取double类型的配置值
     * 
     * @param key 配置键
     * @return 配置值，如果值为null则返回null
     */
    public Double getDouble(String key) {
        String value = getString(key);
        return value == null ? null : Double.parseDouble(value);
    }
    
    /**
     * 获取long类型的配置值
     * 
     * @param key 配置键
     * @return 配置值，如果值为null则返回null
     */
    public Long getLong(String key) {
        String value = getString(key);
        return value == null ? null : Long.parseLong(value);
    }
    
    /**
     * 获取boolean类型的配置值
     * 
     * @param key 配置键
     * @return 配置值，如果值为null则返回null
     */
    public Boolean getBoolean(String key) {
        String value = getString(key);
        return value == null ? null : Boolean.parseBoolean(value);
    }
    
    /**
     * 获取short类型的配置值
     * 
     * @param key 配置键
     * @return 配置值，如果值为null则返回null
     */
    public Short getShort(String key) {
        String value = getString(key);
        // Short and byte parsing also throw for values outside their ranges, for example "300" for
        // a byte.
        return value == null ? null : Short.parseShort(value);
    }
    
    /**
     * 获取byte类型的配置值
     * 
     * @param key 配置键
     * @return 配置值，如果值为null则返回null
     */
    public Byte getByte(String key) {
        String value = getString(key);
        return value == null ? null : Byte.parseByte(value);
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String key : configs.keySet()) {
            sb.append(key).append("=").append(configs.get(key)).append("\n");
        }
        return sb.toString();
    }
}
