package com.wellelor.verify;

/**
 * Resource class.
 *
 */

public final class R {

    public static final class string {

        public static final int verify_mgr_invalid_licence_alert_text = 2131689784;

        public static final int verify_mgr_cert_invalid_alert_text = 2131689782;
        //产品型号有误提示
        public static final int verify_mgr_product_type_alert_text = 2131689786;
        //版本过旧提示
        public static final int verify_mgr_old_version_alert_text = 2131689785;
        //应用未启用提示
        public static final int verify_mgr_app_not_enabled_alert_text=2131689778;
        //应用未安装提示
        public static final int verify_mgr_app_not_found_alert_text =2131689779;
        //下载链接
        public static final int verify_mgr_download_url=2131689783;

        public static final int verify_mgr_button_ok=2131689781;


    } // class string

} // class R
