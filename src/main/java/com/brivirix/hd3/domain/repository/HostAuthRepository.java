/*
 * Fetches a stored host auth record by its local id.
 */
package com.brivirix.hd3.domain.repository;

import com.brivirix.hd3.domain.entity.HostAuthEntity;

public interface HostAuthRepository {
    HostAuthEntity getHostAuthWithId(long id);
}
