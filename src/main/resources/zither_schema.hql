-- Hive schema of the six feeds: each writes a parsed and an enriched partition
-- <dir>/<cluster_id>/<year>_<month> and registers it with ALTER TABLE ... ADD PARTITION.
-- The table locations match the sample feed config (src/main/resources/feed.config).
CREATE DATABASE IF NOT EXISTS HAASDAP6035_12672;

CREATE EXTERNAL TABLE IF NOT EXISTS HAASDAP6035_12672.yarn_cluster_parsed (
  active_nodes bigint, allocated_mb bigint, allocated_vcores bigint, apps_completed bigint, apps_failed bigint,
  apps_killed bigint, apps_pending bigint, apps_running bigint, apps_submitted bigint, available_mb bigint,
  available_vcores bigint, containers_allocated bigint, containers_pending bigint, containers_reserved bigint,
  decommissioned_nodes bigint, decommissioning_nodes bigint, lost_nodes bigint, rebooted_nodes bigint,
  reserved_mb bigint, reserved_vcores bigint, total_mb bigint, total_nodes bigint, total_vcores bigint,
  unhealthy_nodes bigint, `timestamp` timestamp)
PARTITIONED BY (cluster_id string, p_month string) STORED AS PARQUET
LOCATION '/data/haas/zither/prod/feeds/parsed/f_yarn_cluster';

CREATE EXTERNAL TABLE IF NOT EXISTS HAASDAP6035_12672.yarn_cluster_enriched (
  active_nodes bigint, allocated_mb bigint, allocated_vcores bigint, apps_completed bigint, apps_failed bigint,
  apps_killed bigint, apps_pending bigint, apps_running bigint, apps_submitted bigint, available_mb bigint,
  available_vcores bigint, containers_allocated bigint, containers_pending bigint, containers_reserved bigint,
  decommissioned_nodes bigint, decommissioning_nodes bigint, lost_nodes bigint, rebooted_nodes bigint,
  reserved_mb bigint, reserved_vcores bigint, total_mb bigint, total_nodes bigint, total_vcores bigint,
  unhealthy_nodes bigint, `timestamp` timestamp,
  th_flag_allocated_vcores string, th_flag_pending_container string, th_flag_apps_failed string)
PARTITIONED BY (cluster_id string, p_month string) STORED AS PARQUET
LOCATION '/data/haas/zither/prod/feeds/enriched/f_yarn_cluster';

CREATE EXTERNAL TABLE IF NOT EXISTS HAASDAP6035_12672.yarn_all_apps_parsed (
  app_id string, cad_user string, app_name string, app_type string, queue_name string, start_time string,
  finish_time string, app_state string, final_status string, running_containers string,
  allocated_cpu_vcores string, allocated_memory_mb string, reserved_cpu_vcores string,
  reserved_memory_mb string, progress string, tracking_url string, run_type string, app_id_en string,
  `timestamp` timestamp)
PARTITIONED BY (cluster_id string, p_month string) STORED AS PARQUET
LOCATION '/data/haas/zither/prod/feeds/parsed/f_yarn_all_apps';

CREATE EXTERNAL TABLE IF NOT EXISTS HAASDAP6035_12672.yarn_all_apps_enriched (
  queue_name string, app_id string, cad_user string, app_type string, app_name string, start_time string,
  finish_time string, app_state string, final_status string, `timestamp` timestamp,
  execution_time_minutes double, th_flag_execution_time string)
PARTITIONED BY (cluster_id string, p_month string) STORED AS PARQUET
LOCATION '/data/haas/zither/prod/feeds/enriched/f_yarn_all_apps';

CREATE EXTERNAL TABLE IF NOT EXISTS HAASDAP6035_12672.cm_impala_parsed (
  db string, details_available string, duration_millis string, end_time string, query_id string,
  query_state string, query_type string, rows_produced string, start_time string, statement string,
  user string, admission_result string, client_fetch_wait_time string,
  client_fetch_wait_time_percentage string, connected_user string, ddl_type string, delegated_user string,
  file_formats string, impala_version string, network_address string, oom string, original_user string,
  planning_wait_time string, planning_wait_time_percentage string, query_status string, session_id string,
  session_type string, stats_corrupt string, stats_missing string, coordinator_host_id string,
  `timestamp` string)
PARTITIONED BY (cluster_id string, p_month string) STORED AS PARQUET
LOCATION '/data/haas/zither/prod/feeds/parsed/f_cm_impala_jobs';

CREATE EXTERNAL TABLE IF NOT EXISTS HAASDAP6035_12672.cm_impala_enriched (
  query_id string, statement string, query_type string, query_state string, start_time string,
  end_time string, rows_produced string, user string, database_name string, duration_minutes string,
  `timestamp` string, th_flag_query_state string)
PARTITIONED BY (cluster_id string, p_month string) STORED AS PARQUET
LOCATION '/data/haas/zither/prod/feeds/enriched/f_cm_impala_jobs';

CREATE EXTERNAL TABLE IF NOT EXISTS HAASDAP6035_12672.cm_queue_parsed (
  entityname string, queue_name string, allocated_vcores double, pending_vcores double,
  allocated_containers double, pending_containers double, allocated_memory_mb double,
  pending_memory_mb double, `timestamp` timestamp)
PARTITIONED BY (cluster_id string, p_month string) STORED AS PARQUET
LOCATION '/data/haas/zither/prod/feeds/parsed/f_cm_queue_usage';

CREATE EXTERNAL TABLE IF NOT EXISTS HAASDAP6035_12672.cm_queue_enriched (
  entityname string, queue_name string, allocated_vcores double, pending_vcores double,
  allocated_containers double, pending_containers double, allocated_memory_mb double,
  pending_memory_mb double, `timestamp` timestamp,
  th_flag_allocated_containers string, th_flag_allocated_vcores string, th_flag_allocated_memory_mb string,
  th_flag_pending_container string, th_flag_pending_vcores string, th_flag_pending_memory_mb string)
PARTITIONED BY (cluster_id string, p_month string) STORED AS PARQUET
LOCATION '/data/haas/zither/prod/feeds/enriched/f_cm_queue_usage';

CREATE EXTERNAL TABLE IF NOT EXISTS HAASDAP6035_12672.fs_image_parsed (
  path string, replication string, modification_time string, access_time string,
  preferred_block_size string, blocks_count string, file_size string, nsquota string, dsquota string,
  permission string, user_name string, group_name string, `timestamp` timestamp)
PARTITIONED BY (cluster_id string, p_month string) STORED AS PARQUET
LOCATION '/data/haas/zither/prod/feeds/parsed/f_hdfs_fs_data';

CREATE EXTERNAL TABLE IF NOT EXISTS HAASDAP6035_12672.fs_image_enriched (
  identifier string, user_name_list string, overall_file_size_mb double, avg_file_size_mb double,
  min_file_size_mb double, max_file_size_mb double, file_count bigint, `timestamp` timestamp,
  th_flag_file_count string, th_flag_avg_file_size string)
PARTITIONED BY (cluster_id string, p_month string) STORED AS PARQUET
LOCATION '/data/haas/zither/prod/feeds/enriched/f_hdfs_fs_data';

CREATE EXTERNAL TABLE IF NOT EXISTS HAASDAP6035_12672.yarn_history_jobs_parsed (
  job_id_en string, submit_time string, start_time string, finish_time string, job_id string,
  job_name string, cad_user string, queue_name string, job_state string, maps_total string,
  maps_completed string, reduces_total string, reduces_completed string, files_produced bigint,
  `timestamp` timestamp)
PARTITIONED BY (cluster_id string, p_month string) STORED AS PARQUET
LOCATION '/data/haas/zither/prod/feeds/parsed/f_yarn_job_history';

CREATE EXTERNAL TABLE IF NOT EXISTS HAASDAP6035_12672.yarn_history_jobs_enriched (
  job_id string, submit_time string, start_time string, finish_time string, job_name string,
  cad_user string, queue_name string, job_state string, maps_total string, maps_completed string,
  reduces_total string, reduces_completed string, files_produced bigint, `timestamp` timestamp,
  usage_flag_map string, usage_flag_reducer string, usage_flag_files_produced string)
PARTITIONED BY (cluster_id string, p_month string) STORED AS PARQUET
LOCATION '/data/haas/zither/prod/feeds/enriched/f_yarn_job_history';
