package com.zenvodor.sdk.plugin;

import com.zenvodor.sdk.callback.RPay;
import com.zenvodor.sdk.params.PayParams;

import java.util.Map;

/**
 * 支付插件接口
 */
public interface IPluginPay extends IPluginBase {

    /** 插件类型标识 */
    int PLUGIN_TYPE = 2;

    /**
     * 初始化支付插件
     */
    void init();

    /**
     * 发起支付请求
     * 
     * @param params 支付参数
     */
    void pay(PayParams params);

    /**
     * 补单：消耗/确认上一笔未确认的订单
     * 
     * @param payInfo 订单信息
     */
    default void consumeOrder(RPay payInfo) {
    }

    /**
     * 检查是否存在未完成的订单
     * 
     * @return 如果存在未完成的订单返回 true
     */
    default boolean hasUnfinishedOrder() {
        // A plugin that does not override this always reports no unfinished orders.
        return false;
    }

    /**
     * 关闭（取消）未支付的订单
     * 
     * @param orderId 游戏订单号
     * @return 关闭是否成功
     */
    default boolean closeOrder(String orderId) {
        // The default reports failure, and no order is closed.
        return false;
    }

    /**
     * 查询订单状态（可选）
     *
     * @param orderId 游戏订单号
     * @return 订单状态，默认返回 -1
     */
    default int queryOrderStatus(String orderId) {
        // The default returns -1 when a plugin does not override status queries. Callers should
        // not read it as a real status.
        return -1;
    }

    /**
     * 填充创建订单参数的渠道扩展字段（可选实现）
     * 
     * @param params 支付请求参数
     * @param extras 渠道扩展参数 Map，插件应将所需字段填入此 Map
     */
    default void fillCreateOrderParams(PayParams params, Map<String, Object> extras) {
    }
}
