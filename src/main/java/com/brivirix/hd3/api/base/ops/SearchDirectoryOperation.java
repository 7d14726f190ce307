/*
 * Pages the results through offset and limit, and takes a fetchPhoto flag with each search.
 */
package com.brivirix.hd3.api.base.ops;

import com.brivirix.hd3.domain.model.GalResult;

/**
 * Directory (GAL) search; returns null on failure.
 */
public interface SearchDirectoryOperation {
    GalResult search(String filter, int offset, int limit, boolean fetchPhoto);
}
