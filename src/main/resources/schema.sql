-- PostgreSQL schema of the DAOs; safe to apply again to a database that already has it.

create table if not exists transfer_job (
    id varchar(36) primary key,
    created_at timestamp with time zone not null,
    status varchar(16) not null,
    user_id varchar(255),
    input_blob_id varchar(255),
    input_blob_domain varchar(255),
    filename varchar(1024),
    mime_type varchar(255),
    finished_at timestamp with time zone,
    error_status varchar(255),
    error_details text
);

create table if not exists tax_declaration (
    id varchar(36) primary key,
    transfer_id varchar(36) references transfer_job(id),
    tax_declaration_id varchar(255),
    full_name varchar(255),
    identification varchar(255),
    model_id varchar(255),
    zip varchar(32),
    city varchar(255),
    municipality varchar(255),
    last_changed timestamp with time zone,
    xml_content text
);

-- One row per queued job; seq keeps submission order, taken marks an entry handed out by a poll.
create table if not exists job_queue (
    id varchar(36) primary key references transfer_job(id) on delete cascade,
    engine_id varchar(255),
    seq bigserial not null,
    taken boolean not null default false
);

create or replace function job_queue_submit(varchar, varchar) returns varchar as $$
    insert into job_queue(id, engine_id) values ($1, $2) returning id;
$$ language sql;

-- Hands out the oldest waiting entry of the named engines, or of any engine when called without
-- them; null when nothing waits.
create or replace function job_queue_poll(varchar[] default null) returns varchar as $$
    update job_queue set taken = true where id = (
        select id from job_queue where not taken and ($1 is null or engine_id = any($1))
        order by seq limit 1 for update skip locked)
    returning id;
$$ language sql;

create or replace function job_queue_delete(varchar) returns void as $$
    delete from job_queue where id = $1;
$$ language sql;
