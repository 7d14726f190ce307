/*
 * Delete options; None is the only value defined.
 */
package com.brivirix.hd3.domain.model;

public enum DeleteOptionParam {
    None
}
