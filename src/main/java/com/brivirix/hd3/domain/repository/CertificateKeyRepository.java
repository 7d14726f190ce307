package com.brivirix.hd3.domain.repository;

/** Client certificates and keys (handed to NxKeyManagerBuilder). */
public interface CertificateKeyRepository {
}
