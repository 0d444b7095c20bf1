// Stand-in for the carrier one-click login SDK (a device and sign-in service that can't run here):
// the kind of the active network (UNKNOW when there is none).
package com.xuanwu.jiyansdk.utils;

public enum ActiveNetworkType {
    WIFI, MOBILE, UNKNOW
}
