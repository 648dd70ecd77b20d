/*
 * Manages the life of a transfer job across the transfer_job table and a database-side job queue
 * reached through stored functions. create inserts a PENDING row and submits it to the queue. The
 * pollNextJob variants take an id from the queue and load the full job with findById. complete and
 * cancel change the status and remove the queue entry. READY and FAILED count as final, and SQL
 * guards on status keep a cancelled job from being completed and a finished job from being
 * cancelled. delete removes the job's tax declarations before the job row.
 */
package com.beltavia.persistence.jdbc;

import com.beltavia.transfer.persistence.TransferJob;
import com.beltavia.transfer.persistence.TransferJobRepository;
import com.beltavia.transfer.persistence.TransferStatus;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;

public class JdbcTransferJobDao extends BaseJdbcDao implements TransferJobRepository  {

    @Override
    public String create(TransferJob job) {
        String id = UUID.randomUUID().toString();
        this.jdbcTemplate.update("insert into transfer_job(id, created_at, status, user_id, input_blob_id, input_blob_domain, filename, mime_type) " +
                "values(?, current_timestamp, ?, ?, ?, ?, ?, ?)",
                new Object[]{ id, TransferStatus.PENDING.toString(), job.getUserId(), job.getInputBlobId(), job.getInputBlobDomain(),
                    job.getFilename(), job.getMimeType() });
        // The row must exist before it is submitted, since the queue function receives its id
        // along with the engine id. The function's return value is ignored.
        this.jdbcTemplate.queryForObject("SELECT job_queue_submit(?,?)",
                new Object[]{id, job.getEngineId()},
                String.class );
        return id;
    }

    @Override
    public TransferJob findById(String id) {
        // The left join still finds a job with no queue row; in that case engine_id comes back
        // null.
        List<TransferJob> jobs = this.jdbcTemplate.query( "select created_at, status, input_blob_id, input_blob_domain, user_id, filename, mime_type, finished_at, error_status, error_details, jq.engine_id " +
             "from transfer_job tj left join job_queue jq on tj.id = jq.id where tj.id = ?",
            new Object[]{ id }, new RowMapper<TransferJob>() {
                public TransferJob mapTransferJob(ResultSet rs, int rowNum) throws SQLException {
                    TransferJob job = new TransferJob();
                    // id is not among the selected columns, so it is taken from the method
                    // argument.
                    job.setId(id);
                    int index = 1;
                    job.setCreatedAt( rs.getTimestamp(index++, currentUtcCalendar()));
                    // valueOf throws if the stored status text does not name a TransferStatus
                    // constant.
                    job.setStatus( TransferStatus.valueOf(rs.getString(index++)));
                    job.setInputBlobId(rs.getString(index++));
                    job.setInputBlobDomain(rs.getString(index++));
                    job.setUserId(rs.getString(index++));
                    job.setFilename(rs.getString(index++));
                    job.setMimeType(rs.getString(index++));
                    // finished_at stays SQL NULL until complete sets it, so it maps to null for
                    // open jobs.
                    job.setFinishedAt(rs.getTimestamp(index++, currentUtcCalendar()));
                    job.setErrorStatus( rs.getString(index++));
                    job.setErrorDetails( rs.getString(index++));
                    job.setEngineId(rs.getString(index++));
                    return job;
                }


                @Override
                public TransferJob mapRow(ResultSet resultSet, int i) throws SQLException {
                    return mapTransferJob(resultSet,i);
                }
            }
        );
        if( jobs.size() == 0){
            return null;
        }
        return jobs.get(0);
    }

    public TransferJob pollNextJob() {
        String jobId = this.jdbcTemplate.queryForObject("select job_queue_poll()", String.class);
        // A null or empty result means the queue had nothing to hand out.
        if( jobId == null || jobId.length() == 0){
            return null;
        }
        return findById(jobId);
    }

    public TransferJob pollNextJob(final List<String> jobQueues) {


        // A PreparedStatementCreator is used so the queue names can be bound as a SQL varchar
        // array, which plain argument arrays do not do.
        String jobId = this.jdbcTemplate.query(new PreparedStatementCreator(){
            @Override
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement("select job_queue_poll(?)");
                ps.setArray( 1, connection.createArrayOf("varchar", jobQueues.toArray()));
                return ps;
            }

        }, new ResultSetExtractor<String>(){
            @Override
            public String extractData(ResultSet resultSet) throws SQLException, DataAccessException {
                // With no row, this returns null instead of throwing as queryForObject would.
                if( !resultSet.next()){
                    return null;
                }
                return resultSet.getString(1);
            }
        });


        if( jobId == null || jobId.length() == 0){
            return null;
        }
        return findById(jobId);
    }

    @Override
    public boolean complete(TransferJob job) {
        // Only READY or FAILED is accepted; PENDING or CANCELLED raises IllegalArgumentException.
        if( !isFinalStatus(job.getStatus())){
            throw new IllegalArgumentException("Final status expected, got " + job.getStatus());
        }
        int count = this.jdbcTemplate.queryForObject(
                "select count(id) from transfer_job where id=? and status <> ?",
                new Object[]{job.getId(), TransferStatus.CANCELLED.toString()}, Integer.class);
        // A missing or cancelled job gives count 0, so the update is skipped and false is
        // returned.
        if (count == 1) {
            // The status guard is repeated in the WHERE clause, so a cancel that lands between the
            // count and this update still wins; count then becomes 0.
            count = this.jdbcTemplate.update("update transfer_job set status=?, error_status=?, error_details=?, finished_at=current_timestamp "+
            "where id=? and status <> ?",
                    new Object[]{job.getStatus() .toString(), job.getErrorStatus(), job.getErrorDetails(), job.getId(),
                        TransferStatus.CANCELLED.toString()});
        }
        // The queue entry is deleted in every case, including when no row was updated.
        this.jdbcTemplate.queryForObject("select job_queue_delete(?)",
                new Object[]{job.getId()},
                String.class);
        return count == 1;
    }

    public boolean cancel(String id ) {
        TransferJob job = findById(id);
        if( job == null){
            return false;
        }

        // Finished jobs cannot be cancelled; the SQL guard below covers a job that finishes after
        // this check.
        if( isFinalStatus( job.getStatus())){
            return false;
        }
        if( this.jdbcTemplate.update("update transfer_job set status=? where id=? and status not in (?, ?)",
                new Object[]{TransferStatus.CANCELLED.toString(), id, TransferStatus.READY.toString(),
                    TransferStatus.FAILED.toString() }) == 0){
            return false;
        }

        // This is reached only when a row actually changed to CANCELLED.
        this.jdbcTemplate.queryForObject("select job_queue_delete(?)",
                new Object[]{job.getId()},
                String.class);

        return true;
    }

    public boolean delete(String id ) {
        // Child declarations are removed first so none is left pointing at a deleted job.
        this.jdbcTemplate.update("delete from tax_declaration where transfer_id = ?",
                new Object[]{ id});
        int count = this.jdbcTemplate.update("delete from transfer_job where id = ?",
                new Object[]{ id});
        return count > 0;
    }

    /**
     * CANCELLED is not final here, which is why complete rejects it.
     */
    private boolean isFinalStatus(TransferStatus status){
        if( TransferStatus.READY.equals( status) ||
            TransferStatus.FAILED.equals(status)){
            return true;
        }
        return false;
    }


}
