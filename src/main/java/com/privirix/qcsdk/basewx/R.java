package com.privirix.qcsdk.basewx;

public final class R {
    private R (){}
    public static final class string {
        private string () {}
        public static final int qc_wx_errcode_cancel = 0x7f0d015b;
        public static final int qc_wx_errcode_deny = 0x7f0d015c;
        public static final int qc_wx_errcode_success = 0x7f0d015d;
        public static final int qc_wx_errcode_unknown = 0x7f0d015e;
        public static final int qc_wx_errcode_unsupported = 0x7f0d015f;
    }
}
