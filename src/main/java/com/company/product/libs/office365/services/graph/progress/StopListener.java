package com.company.product.libs.office365.services.graph.progress;

/**
 * Single-method contract, so a lambda or method reference can supply the stop check.
 */
public interface StopListener {
    /**
     * Returns true when service is stopped otherwise false
     */
    boolean isStopped();
}
