/*
 * Integration tests that run JdbcTransferJobDao and JdbcTaxDeclarationDao against a PostgreSQL
 * database. The schema is applied once per class and the three tables are emptied before each
 * test, so every test sees only the rows it creates. Helpers build jobs and declarations with
 * fixed values. racedBy holds a row lock in a second transaction to show that complete and cancel
 * yield to a concurrent status change instead of overwriting it.
 */
package com.beltavia.persistence.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.beltavia.transfer.persistence.TaxDeclaration;
import com.beltavia.transfer.persistence.TransferJob;
import com.beltavia.transfer.persistence.TransferStatus;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.util.StreamUtils;

/**
 * Runs both DAOs against the database named by JDBC_URL (default: the local test database).
 */
public class JdbcDaoTest {

    private static DataSource dataSource;
    /**
     * JUnit builds a new instance, and so new DAOs, for each test; setUp wires them.
     */
    private final JdbcTransferJobDao jobs = new JdbcTransferJobDao();
    private final JdbcTaxDeclarationDao declarations = new JdbcTaxDeclarationDao();

    @BeforeClass
    public static void applySchema() throws IOException {
        dataSource = new DriverManagerDataSource(System.getenv().getOrDefault("JDBC_URL", "jdbc:postgresql://localhost/test"));
        new JdbcTemplate(dataSource).execute(StreamUtils.copyToString(JdbcDaoTest.class.getResourceAsStream("/schema.sql"), StandardCharsets.UTF_8));
    }

    @Before
    public void setUp() {
        // Truncating first makes checks such as assertNull(pollNextJob()) depend only on this
        // test's rows.
        new JdbcTemplate(dataSource).execute("truncate job_queue, tax_declaration, transfer_job");
        jobs.setDataSource(dataSource);
        declarations.setDataSource(dataSource);
    }

    /**
     * Creates a PENDING job for the given engine and returns the id that create assigns.
     */
    private String create(String engineId) {
        TransferJob job = new TransferJob();
        job.setUserId("user");
        job.setInputBlobId("blob");
        job.setInputBlobDomain("domain");
        job.setFilename("declarations.xml");
        job.setMimeType("text/xml");
        job.setEngineId(engineId);
        return jobs.create(job);
    }

    /**
     * Reloads the job so that complete receives every stored field, requires complete to return
     * true, then reloads to show what was written.
     */
    private TransferJob complete(String id, TransferStatus status) {
        TransferJob job = jobs.findById(id);
        job.setStatus(status);
        assertTrue(jobs.complete(job));
        return jobs.findById(id);
    }

    /**
     * Runs call while another transaction sets the job's status, committed once call waits for the row.
     */
    private boolean racedBy(String id, TransferStatus status, Callable<Boolean> call) throws Exception {
        try (Connection connection = dataSource.getConnection()) {
            // With autocommit off, the update keeps its row lock until commit, so the DAO call on
            // the other thread blocks on that row.
            connection.setAutoCommit(false);
            // The second argument suppresses close, so JdbcTemplate leaves the borrowed connection
            // open for the commit below.
            new JdbcTemplate(new SingleConnectionDataSource(connection, true))
                    .update("update transfer_job set status=? where id=?", status.toString(), id);
            FutureTask<Boolean> task = new FutureTask<>(call);
            new Thread(task).start();
            // Waits, checking every 10 ms, until the task ends or some session on the server waits
            // on a lock; the check runs through the DAO's own DataSource, not the locking
            // connection.
            while (!task.isDone() && jobs.jdbcTemplate.queryForObject(
                    "select count(*) from pg_stat_activity where wait_event_type = 'Lock'", Integer.class) == 0) {
                Thread.sleep(10);
            }
            // Committing releases the lock; the blocked call then sees the committed status, for
            // example CANCELLED, and both raced tests expect it to return false.
            connection.commit();
            // Returns the call's result, or rethrows its failure wrapped in ExecutionException.
            return task.get();
        }
    }

    private TaxDeclaration declaration(String transferId, String taxDeclarationId) {
        TaxDeclaration declaration = new TaxDeclaration();
        declaration.setTransferId(transferId);
        declaration.setTaxDeclarationId(taxDeclarationId);
        declaration.setFullName("Ana Horvat");
        declaration.setIdentification("12345678903");
        declaration.setModelId("M-1");
        declaration.setZip("10000");
        declaration.setCity("Zagreb");
        declaration.setMunicipality("Centar");
        // The 123 ms part would be lost if the store dropped milliseconds, which
        // saveThenFindByTransferId checks.
        declaration.setLastChanged(new Date(1700000000123L));
        // Embedding the declaration id lets a findXmlContent result show which row was read.
        declaration.setXmlContent("<declaration id=\"" + taxDeclarationId + "\"/>");
        return declaration;
    }

    @Test
    public void createThenFindById() {
        String id = create("engine-a");
        TransferJob job = jobs.findById(id);
        assertEquals(id, job.getId());
        assertEquals(TransferStatus.PENDING, job.getStatus());
        assertEquals("user", job.getUserId());
        assertEquals("blob", job.getInputBlobId());
        assertEquals("domain", job.getInputBlobDomain());
        assertEquals("declarations.xml", job.getFilename());
        assertEquals("text/xml", job.getMimeType());
        assertNotNull(job.getCreatedAt());
        // finishedAt stays null until complete.
        assertNull(job.getFinishedAt());
        assertEquals("engine-a", job.getEngineId());
        // An unknown id gives null, not an exception.
        assertNull(jobs.findById("unknown"));
    }

    @Test
    public void pollNextJobHandsOutEachJobOnceInOrder() {
        String first = create("engine-a");
        String second = create("engine-b");
        // Without arguments, pollNextJob takes from every engine, oldest first; the third poll
        // finds nothing because each job is handed out only once.
        assertEquals(first, jobs.pollNextJob().getId());
        TransferJob polled = jobs.pollNextJob();
        assertEquals(second, polled.getId());
        assertEquals("engine-b", polled.getEngineId());
        assertNull(jobs.pollNextJob());
    }

    @Test
    public void pollNextJobFromNamedQueuesOnly() {
        create("engine-a");
        String b = create("engine-b");
        String c = create("engine-c");
        List<String> queues = Arrays.asList("engine-b", "engine-c");
        // The engine-a job is never returned, and b comes before c in creation order.
        assertEquals(b, jobs.pollNextJob(queues).getId());
        assertEquals(c, jobs.pollNextJob(queues).getId());
        assertNull(jobs.pollNextJob(queues));
    }

    @Test
    public void completeWritesFinalStatusesOnly() throws Exception {
        TransferJob ready = complete(create("engine-a"), TransferStatus.READY);
        assertEquals(TransferStatus.READY, ready.getStatus());
        assertNotNull(ready.getFinishedAt());
        // Completing as READY clears the engine id.
        assertNull(ready.getEngineId());

        TransferJob failed = jobs.findById(create("engine-a"));
        failed.setStatus(TransferStatus.FAILED);
        failed.setErrorStatus("PARSE_ERROR");
        failed.setErrorDetails("bad xml");
        assertTrue(jobs.complete(failed));
        failed = jobs.findById(failed.getId());
        assertEquals(TransferStatus.FAILED, failed.getStatus());
        assertEquals("PARSE_ERROR", failed.getErrorStatus());
        assertEquals("bad xml", failed.getErrorDetails());
        assertNotNull(failed.getFinishedAt());

        TransferJob pending = jobs.findById(create("engine-a"));
        try {
            jobs.complete(pending);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // The rejected call leaves the job queued on its engine.
        assertEquals("engine-a", jobs.findById(pending.getId()).getEngineId());

        jobs.cancel(pending.getId());
        pending.setStatus(TransferStatus.READY);
        // After cancel, complete returns false and leaves CANCELLED in place, although the object
        // says READY.
        assertFalse(jobs.complete(pending));
        assertEquals(TransferStatus.CANCELLED, jobs.findById(pending.getId()).getStatus());

        TransferJob raced = jobs.findById(create("engine-a"));
        raced.setStatus(TransferStatus.READY);
        // complete blocks on the uncommitted CANCELLED update, then must return false rather than
        // overwrite it.
        assertFalse(racedBy(raced.getId(), TransferStatus.CANCELLED, () -> jobs.complete(raced)));
        assertEquals(TransferStatus.CANCELLED, jobs.findById(raced.getId()).getStatus());
    }

    @Test
    public void cancelStopsWaitingJobsOnly() throws Exception {
        String id = create("engine-a");
        assertTrue(jobs.cancel(id));
        assertEquals(TransferStatus.CANCELLED, jobs.findById(id).getStatus());
        // A cancelled job is no longer handed out.
        assertNull(jobs.pollNextJob());

        String ready = complete(create("engine-a"), TransferStatus.READY).getId();
        assertFalse(jobs.cancel(ready));
        assertEquals(TransferStatus.READY, jobs.findById(ready).getStatus());
        assertFalse(jobs.cancel("unknown"));

        String raced = create("engine-a");
        // Here cancel waits behind an uncommitted READY and must then decline.
        assertFalse(racedBy(raced, TransferStatus.READY, () -> jobs.cancel(raced)));
        assertEquals(TransferStatus.READY, jobs.findById(raced).getStatus());
    }

    @Test
    public void deleteRemovesJobAndDeclarations() {
        String id = create("engine-a");
        declarations.save(declaration(id, "D-1"));
        assertTrue(jobs.delete(id));
        assertNull(jobs.findById(id));
        // Deleting the job also removes its declarations, and the job is no longer polled.
        assertTrue(declarations.findByTransferId(id).isEmpty());
        assertNull(jobs.pollNextJob());
        assertFalse(jobs.delete(id));
    }

    @Test
    public void saveThenFindByTransferId() {
        String id = create("engine-a");
        TaxDeclaration saved = declaration(id, "D-1");
        declarations.save(saved);
        declarations.save(declaration(id, "D-2"));
        // D-3 belongs to a second job, so the count of 2 checks the transfer-id filter.
        declarations.save(declaration(create("engine-a"), "D-3"));

        List<TaxDeclaration> found = declarations.findByTransferId(id);
        assertEquals(2, found.size());
        // Sorted because the test does not depend on the order in which findByTransferId returns
        // rows.
        found.sort(Comparator.comparing(TaxDeclaration::getTaxDeclarationId));
        assertEquals("D-2", found.get(1).getTaxDeclarationId());
        TaxDeclaration first = found.get(0);
        assertNotNull(first.getId());
        assertEquals(id, first.getTransferId());
        assertEquals("D-1", first.getTaxDeclarationId());
        assertEquals("Ana Horvat", first.getFullName());
        assertEquals("12345678903", first.getIdentification());
        assertEquals("M-1", first.getModelId());
        assertEquals("10000", first.getZip());
        assertEquals("Zagreb", first.getCity());
        assertEquals("Centar", first.getMunicipality());
        // Compares millisecond values rather than Date objects.
        assertEquals(saved.getLastChanged().getTime(), first.getLastChanged().getTime());
    }

    @Test
    public void findDeclarationByIdAndItsXml() {
        String jobId = create("engine-a");
        declarations.save(declaration(jobId, "D-1"));
        // save returns nothing, so the generated id is read back through findByTransferId.
        String id = declarations.findByTransferId(jobId).get(0).getId();
        assertEquals("D-1", declarations.findById(id).getTaxDeclarationId());
        assertEquals("<declaration id=\"D-1\"/>", declarations.findXmlContent(id));
        assertNull(declarations.findById("unknown"));
        try {
            // Unlike findById, findXmlContent signals a missing row with
            // EmptyResultDataAccessException.
            declarations.findXmlContent("unknown");
            fail();
        } catch (EmptyResultDataAccessException expected) {
        }
    }
}
