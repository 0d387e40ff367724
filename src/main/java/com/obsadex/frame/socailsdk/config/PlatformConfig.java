/*
 * Keeps one mutable config object per social platform in a static map that is filled when the
 * class loads. The setters write an app id or key into those objects: WeChat and WeChat Circle
 * share one id, and QQ and Qzone share another. getPlatformConfig hands out those same instances,
 * so the ids stay null until the matching setter has run.
 */
package com.obsadex.frame.socailsdk.config;

import android.text.TextUtils;

import com.obsadex.frame.utils.SysoutUtils;

import java.util.HashMap;
import java.util.Map;

public class PlatformConfig {
    /**
     * Public and mutable, so any caller can replace entries; setters assume the classes put in by
     * the static block are still there.
     */
    public static Map<PlatformIssue, Platform> configs = new HashMap<>();


    static {
        // Every enum constant gets its own instance, which is why each setter below must write the
        // shared id into both entries.
        configs.put(PlatformIssue.WEIXIN, new Weixin(PlatformIssue.WEIXIN));
        configs.put(PlatformIssue.WEIXIN_CIRCLE, new Weixin(PlatformIssue.WEIXIN_CIRCLE));
        configs.put(PlatformIssue.QQ, new QQ(PlatformIssue.QQ));
        configs.put(PlatformIssue.QZONE, new QQ(PlatformIssue.QZONE));
        configs.put(PlatformIssue.SINA_WB, new Sina(PlatformIssue.SINA_WB));
    }

    public static void setWeixin(String appId) {
        // A null or empty id only logs a message and leaves any earlier value in place.
        if (TextUtils.isEmpty(appId)) {
            SysoutUtils.out("微信appId不能为空,请配置您的appId");
            return;
        }
        // The casts hold only while the static block has stored a Weixin under both keys.
        Weixin weixin = (Weixin) configs.get(PlatformIssue.WEIXIN);
        weixin.appId = appId;
        ((Weixin) configs.get(PlatformIssue.WEIXIN_CIRCLE)).appId = appId;
    }

    public static void setQQ(String appId) {
        if (TextUtils.isEmpty(appId)) {
            SysoutUtils.out("QQappId不能为空,请配置您的appId");
            return;
        }
        QQ qq = (QQ) configs.get(PlatformIssue.QQ);
        qq.appId = appId;
        ((QQ) configs.get(PlatformIssue.QZONE)).appId = appId;
    }

    public static void setSina(String appKey) {
        if (TextUtils.isEmpty(appKey)) {
            SysoutUtils.out("微博appKey不能为空,请配置您的appKey");
            return;
        }
        // Weibo has a single entry, so only one object is updated.
        Sina sina = (Sina) configs.get(PlatformIssue.SINA_WB);
        sina.appKey = appKey;
    }
    public interface Platform {
        PlatformIssue getName();
    }

    public static class Weixin implements Platform {
        private final PlatformIssue media;

        public Weixin(PlatformIssue media) {
            this.media = media;
        }

        @Override
        public PlatformIssue getName() {
            return media;
        }
        public String appId = null;
    }

    public static class QQ implements Platform {
        private final PlatformIssue media;

        public QQ(PlatformIssue media) {
            this.media = media;
        }

        @Override
        public PlatformIssue getName() {
            return media;
        }
        public String appId = null;
    }

    public static class Sina implements Platform {
        private final PlatformIssue media;

        public Sina(PlatformIssue media) {
            this.media = media;
        }

        @Override
        public PlatformIssue getName() {
            return media;
        }

        public String appKey = null;
    }

    /**
     * Returns the shared instance, so the caller must cast it to the subtype to read its id, and
     * changes made through it are seen by every other reader.
     */
    public static Platform getPlatformConfig(PlatformIssue platform) {
        return configs.get(platform);
    }


}
