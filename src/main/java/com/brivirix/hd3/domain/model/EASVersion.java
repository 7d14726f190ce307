/*
 * Exchange ActiveSync versions, declared from oldest to newest, so ordinal order follows version
 * order.
 */
package com.brivirix.hd3.domain.model;

/** EAS protocol versions. */
public enum EASVersion {
    EAS_2_5, EAS_12_0, EAS_12_1, EAS_14_0, EAS_14_1, EAS_16_0, EAS_16_1
}
