/*
 * Stores and reads tax declarations tied to a transfer through Spring's JdbcTemplate. save writes
 * a full row under a fresh UUID and converts lastChanged to a UTC calendar. The two finders share
 * one column list and one row mapper, and that list leaves out the XML payload. The XML is fetched
 * on its own by declaration id.
 */
package com.beltavia.persistence.jdbc;

import com.beltavia.transfer.persistence.TaxDeclaration;
import com.beltavia.transfer.persistence.TaxDeclarationRepository;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import org.springframework.jdbc.core.RowMapper;

public class JdbcTaxDeclarationDao extends BaseJdbcDao implements TaxDeclarationRepository {

    @Override
    public void save(TaxDeclaration declaration) {
        // The caller's declaration id is not used; each save inserts a new row with a random UUID
        // key.
        String id = UUID.randomUUID().toString();
        this.jdbcTemplate.update("insert into tax_declaration(id, transfer_id, tax_declaration_id,  full_name, identification, model_id, zip, city, municipality, last_changed, xml_content)" +
            " values(?,?,?, ?,?,?, ?,?,?,?,?)",
                new Object[]{ id, declaration.getTransferId(), declaration.getTaxDeclarationId(),  declaration.getFullName(), declaration.getIdentification(), declaration.getModelId(),
                        declaration.getZip(), declaration.getCity(), declaration.getMunicipality(), toUtcCalendar(declaration.getLastChanged()),
                        declaration.getXmlContent() });
    }

    /**
     * xml_content is left out so that listing declarations does not load every XML body;
     * findXmlContent reads it separately.
     */
    private final static String SELECT_COLUMNS = "select id, transfer_id, tax_declaration_id, full_name, identification, model_id, zip, city, municipality, last_changed";

    @Override
    public List<TaxDeclaration> findByTransferId(String jobId) {
        return this.jdbcTemplate.query(SELECT_COLUMNS + " from tax_declaration where transfer_id = ?",
                new Object[]{ jobId }, new TaxDeclarationRowMapper());
    }

    @Override
    public TaxDeclaration findById(String declarationId) {
        List<TaxDeclaration> declarations = this.jdbcTemplate.query(SELECT_COLUMNS + " from tax_declaration where id = ?",
                new Object[]{ declarationId }, new TaxDeclarationRowMapper());
        // No matching row yields null rather than an exception.
        if( declarations.size() == 0){
            return null;
        }
        return declarations.get(0);
    }

    @Override
    public String findXmlContent(String declarationId) {
        // queryForObject expects exactly one row, so an unknown id raises a Spring data access
        // exception instead of returning null.
        return this.jdbcTemplate.queryForObject("select xml_content from tax_declaration where id = ?",
                new Object[]{declarationId}, String.class);
    }

    private class TaxDeclarationRowMapper implements RowMapper<TaxDeclaration> {

        public TaxDeclaration mapTaxDeclaration(ResultSet rs, int rowNum) throws SQLException {
            TaxDeclaration tax = new TaxDeclaration();
            // Columns are read by position, so this order must match SELECT_COLUMNS exactly.
            int index = 1;
            tax.setId(rs.getString(index++));
            tax.setTransferId(rs.getString(index++));
            tax.setTaxDeclarationId(rs.getString(index++));
            tax.setFullName(rs.getString(index++));
            tax.setIdentification(rs.getString(index++));
            tax.setModelId(rs.getString(index++));
            tax.setZip(rs.getString(index++));
            tax.setCity(rs.getString(index++));
            tax.setMunicipality(rs.getString(index++));
            // The timestamp is read as UTC, matching the UTC calendar that save writes.
            tax.setLastChanged(rs.getTimestamp(index++, currentUtcCalendar()));
            return tax;
        }

        @Override
        public TaxDeclaration mapRow(ResultSet resultSet, int i) throws SQLException {
            return mapTaxDeclaration(resultSet,i);
        }
    }
}
