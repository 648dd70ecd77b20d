/*
 * Jobs start PENDING and end READY, FAILED or CANCELLED.
 */
package com.beltavia.transfer.persistence;

public enum TransferStatus {
    PENDING, READY, FAILED, CANCELLED
}
