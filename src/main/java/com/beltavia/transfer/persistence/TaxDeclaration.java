/*
 * Mutable bean for one tax declaration that belongs to a transfer job: the declarant's name,
 * identification, model and address fields, a change time and the raw XML text. There is only the
 * implicit no-argument constructor, every field starts null, and the setters store references
 * unchecked, so the Date passed to setLastChanged is the same object getLastChanged returns.
 */
package com.beltavia.transfer.persistence;

import java.util.Date;

public class TaxDeclaration {

    /**
     * Key assigned by the store; JdbcDaoTest saves declarations without it and expects it to be
     * non-null when read back.
     */
    private String id;
    /**
     * Id of the owning TransferJob; findByTransferId selects on it, and deleting that job also
     * removes the declaration.
     */
    private String transferId;
    private String taxDeclarationId;
    private String fullName;
    private String identification;
    private String modelId;
    private String zip;
    private String city;
    private String municipality;
    /**
     * JdbcDaoTest expects the millisecond value to survive a save and reload.
     */
    private Date lastChanged;
    private String xmlContent;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTransferId() {
        return transferId;
    }

    public void setTransferId(String transferId) {
        this.transferId = transferId;
    }

    public String getTaxDeclarationId() {
        return taxDeclarationId;
    }

    public void setTaxDeclarationId(String taxDeclarationId) {
        this.taxDeclarationId = taxDeclarationId;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getIdentification() {
        return identification;
    }

    public void setIdentification(String identification) {
        this.identification = identification;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getMunicipality() {
        return municipality;
    }

    public void setMunicipality(String municipality) {
        this.municipality = municipality;
    }

    public Date getLastChanged() {
        return lastChanged;
    }

    public void setLastChanged(Date lastChanged) {
        this.lastChanged = lastChanged;
    }

    public String getXmlContent() {
        return xmlContent;
    }

    public void setXmlContent(String xmlContent) {
        this.xmlContent = xmlContent;
    }
}
