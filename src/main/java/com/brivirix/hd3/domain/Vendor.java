/*
 * Build-flavour switches that callers check before offering the EWS user setting or the NFAL
 * features.
 */
package com.brivirix.hd3.domain;

/** Features of the app build (vendor flavour). */
public interface Vendor {
    boolean isSupportEWSUserSetting();

    boolean isSupportNFAL();
}
