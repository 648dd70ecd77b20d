/*
 * Mutable bean for one transfer job: who submitted which input file, the engine queue it waits in,
 * its status and times, and error details if it fails. The setters store values unchecked; per the
 * tests, the store fills in id, createdAt and PENDING on create.
 */
package com.beltavia.transfer.persistence;

import java.util.Date;

public class TransferJob {

    private String id;
    private Date createdAt;
    /**
     * Per the tests, complete accepts READY or FAILED, throws IllegalArgumentException for
     * PENDING, and returns false once the row is CANCELLED.
     */
    private TransferStatus status;
    private String inputBlobId;
    private String inputBlobDomain;
    private String userId;
    private String filename;
    private String mimeType;
    /**
     * Null until complete writes it.
     */
    private Date finishedAt;
    /**
     * Written together with errorDetails when a job completes as FAILED.
     */
    private String errorStatus;
    private String errorDetails;
    /**
     * Names the queue that pollNextJob(List) selects by; it reads back null after the job
     * completes as READY, so keep a copy if it is needed later.
     */
    private String engineId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public TransferStatus getStatus() {
        return status;
    }

    public void setStatus(TransferStatus status) {
        this.status = status;
    }

    public String getInputBlobId() {
        return inputBlobId;
    }

    public void setInputBlobId(String inputBlobId) {
        this.inputBlobId = inputBlobId;
    }

    public String getInputBlobDomain() {
        return inputBlobDomain;
    }

    public void setInputBlobDomain(String inputBlobDomain) {
        this.inputBlobDomain = inputBlobDomain;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public Date getFinishedAt() {
        return finishedAt;
    }

    public void setFinishedAt(Date finishedAt) {
        this.finishedAt = finishedAt;
    }

    public String getErrorStatus() {
        return errorStatus;
    }

    public void setErrorStatus(String errorStatus) {
        this.errorStatus = errorStatus;
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    public void setErrorDetails(String errorDetails) {
        this.errorDetails = errorDetails;
    }

    public String getEngineId() {
        return engineId;
    }

    public void setEngineId(String engineId) {
        this.engineId = engineId;
    }
}
