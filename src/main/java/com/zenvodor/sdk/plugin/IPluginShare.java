package com.zenvodor.sdk.plugin;

/**
 * 分享插件接口
 */
public interface IPluginShare extends IPluginBase {
    /** 插件类型标识 */
    int PLUGIN_TYPE = 4;

    /*
     * 初始化分享插件
     */
    void init();

    /**
     * 设置分享监听器
     * 通过此监听器获取分享结果（成功、失败、取消）
     */
    default void setShareListener(ShareListener listener) {
    }

    /*
     * 分享文本
     *
     * @param content 分享内容
     */
    void shareText(String content);

    /*
     * 分享图片
     *
     * @param imageUrl 图片URL或本地路径
     * @param title 分享标题
     */
    void shareImage(String imageUrl, String title);

    /*
     * 分享链接
     *
     * @param linkUrl  链接地址
     * @param title 分享标题
     * @param content 分享内容
     */
    void shareLink(String linkUrl, String title, String content);

    /*
     * 带标题的图文分享
     * 默认实现：根据参数有无调用 shareLink / shareImage / shareText
     *
     * @param title      分享标题
     * @param content    分享内容
     * @param thumbUrl   缩略图 URL
     * @param targetUrl  目标跳转 URL
     */
    default void shareMedia(String title, String content, String thumbUrl, String targetUrl) {
        // A non-empty target URL takes precedence. The image and text branches run only when it is
        // null or empty.
        if (targetUrl != null && !targetUrl.isEmpty()) {
            shareLink(targetUrl, title, content);
        } else if (thumbUrl != null && !thumbUrl.isEmpty()) {
            shareImage(thumbUrl, title);
        } else {
            // For example, title "Hi" and content "Go" give "Hi\nGo", a null content gives "Hi"
            // and a null title gives "Go".
            String fullText = title == null ? content : title + (content != null ? "\n" + content : "");
            shareText(fullText);
        }
    }

    /**
     * 分享监听器
     */
    interface ShareListener {

        /**
         * 分享成功
         * @param channelName 渠道名称
         */
        void onShareSuccess(String channelName);

        /**
         * 分享失败
         * @param channelName 渠道名称
         * @param errorCode 错误码
         * @param errorMsg 错误信息
         */
        void onShareFailed(String channelName, int errorCode, String errorMsg);

        /**
         * 用户取消分享
         * @param channelName 渠道名称
         */
        void onShareCanceled(String channelName);
    }
}
