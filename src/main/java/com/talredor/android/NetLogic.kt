package com.talredor.android

import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateException
import javax.net.ssl.SSLException

/**
 * Pure classifiers for outcomes the network layer reports.
 */
object NetLogic {
    /**
     * "Your phone doesn't trust this server's certificate". Walks the cause
     * chain (at most 8 levels) and matches the exception classes, not the
     * message text.
     */
    fun isCertificateProblem(e: Throwable?): Boolean {
        var cur: Throwable? = e
        var depth = 0
        // The check runs before the increment, so at most 8 throwables are examined: e plus seven
        // causes. This also ends the loop if a cause chain cycles.
        while (cur != null && depth++ < 8) {
            // CertPathValidatorException is a GeneralSecurityException, not an
            // SSLException subclass, so it is matched separately.
            when (cur) {
                is SSLException,
                is CertificateException,
                is CertPathValidatorException -> return true
            }
            cur = cur.cause
        }
        // A null input, or a chain with none of the three types, reports no certificate problem.
        return false
    }
}
