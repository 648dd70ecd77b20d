/*
 * Shared base for the JDBC DAOs: it holds a data source and the JdbcTemplate built from it, plus
 * helpers that produce UTC calendars for writing and reading timestamps.
 */
package com.beltavia.persistence.jdbc;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

public class BaseJdbcDao {

    protected DataSource dataSource;
    protected JdbcTemplate jdbcTemplate;

    /**
     * This must run before any query, because subclasses call jdbcTemplate directly.
     */
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    protected Calendar currentUtcCalendar(){
        return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    }

    protected Calendar toUtcCalendar( Date date){
        if( date == null){
            return null;
        }
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime( date);
        return calendar;
    }
}
