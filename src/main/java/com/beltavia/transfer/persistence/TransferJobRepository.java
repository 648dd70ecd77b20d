/*
 * Creates a job and returns its new id, loads one by id, and completes it.
 */
package com.beltavia.transfer.persistence;

public interface TransferJobRepository {

    String create(TransferJob job);

    TransferJob findById(String id);

    boolean complete(TransferJob job);
}
