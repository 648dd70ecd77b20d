/*
 * Exercises both JDBC DAOs end to end from a main method. The schema script runs before any DAO
 * call so that the tables exist. Both DAOs share one DataSource, so the declaration and final
 * status written for the polled job are what the closing reads see.
 */
package com.beltavia.persistence.jdbc;

import com.beltavia.transfer.persistence.TaxDeclaration;
import com.beltavia.transfer.persistence.TransferJob;
import com.beltavia.transfer.persistence.TransferStatus;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.util.StreamUtils;

/**
 * Queues a job for one engine, polls it, saves a declaration for it, completes it and prints what
 * is read back. The database is named by JDBC_URL (default: the local test database).
 */
public class Example {

    public static void main(String[] args) throws IOException {
        // DriverManagerDataSource opens a fresh connection for each request, with no pool.
        DataSource dataSource = new DriverManagerDataSource(System.getenv().getOrDefault("JDBC_URL", "jdbc:postgresql://localhost/test"));
        new JdbcTemplate(dataSource).execute(StreamUtils.copyToString(Example.class.getResourceAsStream("/schema.sql"), StandardCharsets.UTF_8));
        JdbcTransferJobDao jobs = new JdbcTransferJobDao();
        jobs.setDataSource(dataSource);
        JdbcTaxDeclarationDao declarations = new JdbcTaxDeclarationDao();
        declarations.setDataSource(dataSource);

        TransferJob job = new TransferJob();
        job.setUserId("user-1");
        job.setFilename("declarations.xml");
        job.setMimeType("text/xml");
        job.setEngineId("xml-engine");
        // The returned id is not kept; the job is reached again through pollNextJob.
        jobs.create(job);

        // Hands out the oldest pending xml-engine job, which is this one only when no earlier job
        // for that engine is waiting.
        TransferJob polled = jobs.pollNextJob(Collections.singletonList("xml-engine"));
        TaxDeclaration declaration = new TaxDeclaration();
        declaration.setTransferId(polled.getId());
        declaration.setTaxDeclarationId("TD-1");
        declaration.setFullName("Ana Horvat");
        declaration.setCity("Zagreb");
        declaration.setLastChanged(new Date());
        declaration.setXmlContent("<declaration/>");
        declarations.save(declaration);
        // The status must be READY or FAILED before complete; PENDING makes complete throw
        // IllegalArgumentException.
        polled.setStatus(TransferStatus.READY);
        jobs.complete(polled);

        TransferJob done = jobs.findById(polled.getId());
        // The engine id comes from polled, because a job completed as READY reads back with a null
        // engine id.
        System.out.println("Job " + done.getId() + " of engine " + polled.getEngineId() + ": " + done.getStatus() + ", finished " + done.getFinishedAt());
        for (TaxDeclaration found : declarations.findByTransferId(done.getId())) {
            System.out.println("  declaration " + found.getTaxDeclarationId() + " of " + found.getFullName() + ", " + found.getCity() + ", changed " + found.getLastChanged());
        }
    }
}
