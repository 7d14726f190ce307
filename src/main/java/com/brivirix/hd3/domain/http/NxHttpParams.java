package com.brivirix.hd3.domain.http;

/** Optional per-request connection parameters. */
public interface NxHttpParams {
}
