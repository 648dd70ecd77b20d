/*
 * Saves declarations and finds them by owning job id, or finds one declaration or its XML by its
 * own id.
 */
package com.beltavia.transfer.persistence;

import java.util.List;

public interface TaxDeclarationRepository {

    void save(TaxDeclaration declaration);

    List<TaxDeclaration> findByTransferId(String jobId);

    TaxDeclaration findById(String declarationId);

    String findXmlContent(String declarationId);
}
