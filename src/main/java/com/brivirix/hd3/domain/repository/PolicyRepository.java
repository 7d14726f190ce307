/*
 * Declares no methods, so it only names a repository type.
 */
package com.brivirix.hd3.domain.repository;

public interface PolicyRepository {
}
