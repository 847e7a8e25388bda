/*
 * Holds the library's shared constants in one object: alert type names, positions inside a keytab
 * entry, column and key names, tokens for splitting query text, and values for reading files.
 * Every member is an immutable val, so nothing changes at run time and no call order is needed.
 */
package com.bt.haas.zither.constants

/**
  * constants which are used in the library.
  */
object AlertConstants {

  /**
   * Alert type names all start with "a_"; the name EX_MAPPER_THRESHOLD does not match its value,
   * which begins "ex_yarn_".
   */
  val A_YARN_EXECUTION_THRESHOLD: String = "a_yarn_execution_threshold"
  val A_YARN_APP_FILE_COUNT_THRESHOLD: String = "a_yarn_app_file_count_threshold"
  val A_YARN_CLUSTER_HIGH_USAGE: String = "a_yarn_cluster_high_usage"
  val A_CM_IMPALA_EXEC_THRESHOLD: String = "a_cm_impala_exec_threshold"
  val A_YARN_PCT_APPS_FAILED: String = "a_yarn_pct_apps_failed"
  val A_CM_QUEUE_HIGH_USAGE: String = "a_cm_queue_high_usage"
  val A_FS_SMALL_FILES_THRESHOLD: String = "a_fs_small_files_threshold"
  val EX_MAPPER_THRESHOLD: String = "ex_yarn_mapper_count_threshold"
  /**
   * Indexes 0, 1 and 2 pick the path, file name and principal out of one keytab entry, so the
   * three must stay distinct.
   */
  val KEYTAB_FILE_PATH_INDEX: Int = 0
  val KEYTAB_FILE_NAME_INDEX: Int = 1
  val KEYTAB_PRINCIPLE_INDEX: Int = 2
  val COUNTER_VALUE: Int = 2000
  val FORK_JOIN_POOL_CONSTANT: Int = 20
  val HIVE_QUERY: String = "hql"
  val ATTACHMENT_PATH: String = "att"
  val OOZIE_HIVE_TABLE_PATH: String = "oozie"
  val MAPPER_QUERY: String = "mapper_count"
  val LOG_PATH: String = "log_path"
  val QUEUE_NAME: String = "queue_name"
  val ALERT_TYPE: String = "alert_type"
  val ALERT_ENTITY: String = "alert_entity"
  val FILE_COUNT: String = "file_count"
  val ALERT_ENTITY_VALUE: String = "alert_entity_value"
  val ALERTED_TIMESTAMP: String = "alerted_timestamp"
  val ID: String = "id"
  val IDENTIFIER: String = "identifier"
  val CAD_USER: String = "cad_user"
  val USER_NAME_LIST: String = "user_name_list"
  /**
   * With SPLIT_AND_INDEX at 0, splitting on "and" keeps only the text before the first "and".
   */
  val SPLIT_AND_VAL: String = "and"
  val SPLIT_AND_INDEX: Int = 0
  val SPLIT_WHERE_VAL: String = "where"
  /**
   * Wraps the same key as ALERTED_TIMESTAMP in angle brackets.
   */
  val ALERTED_TIMESTAMP_PLACEHOLDER: String = "<alerted_timestamp>"
  val TIMESTAMP: String = "timestamp"
  val EXECUTION_TIME_MINUTES: String = "execution_time_minutes"
  val APP_ID: String = "app_id"
  val FILES_PRODUCED: String = "files_produced"
  val JOB_ID: String = "job_id"
  val ALERT_DUMMY: String = "alert_dummy"
  val TH_FLAG_ALLOCATED_VCORES: String = "th_flag_allocated_vcores"
  val TH_FLAG_VAL: String = "red"
  /**
   * The values with a trailing space or a leading comma differ from the bare names in the *_COL
   * constants, so swapping one for the other changes any text built from them.
   */
  val ALLOCATED_VCORES: String = "allocated_vcores "
  val TH_FLAG_PENDING_CONTAINER: String = "th_flag_pending_container"
  val CONTAINERS_PENDING: String = ",containers_pending "
  val TH_FLAG_APPS_FAILED: String = "th_flag_apps_failed"
  val APPS_FAILED: String = ",apps_failed "
  val ALERT_DUMMY_VALUE: String = "alert_dummy_value"
  val ALLOCATED_VCORES_COL: String = "allocated_vcores"
  val CONTAINERS_PENDING_COL: String = "containers_pending"
  val APPS_FAILED_COL: String = "apps_failed"
  /**
   * Holds the two names declared on the next lines as one bracketed, comma-separated list, so
   * renaming either one means editing this text as well.
   */
  val QUERY_STATE_AND_DURATION: String = "[query_state, duration_minutes]"
  val QUERY_STATE: String = "query_state"
  val DURATION_MINUTES: String = "duration_minutes"
  val QUERY_ID: String = "query_id"
  val USER: String = "user"
  val FINAL_STATUS: String = "final_status"
  /**
   * State values are upper case: "FAILED" here and "RUNNING" below.
   */
  val FINAL_STATUS_VAL: String = "FAILED"
  val FAILED_APP_PERCENTAGE: String = "failed_app_percentage"
  val TH_FLAG_ALLOCATED_CONTAINERS: String = "th_flag_allocated_containers"
  val ALLOCATED_CONTAINERS: String = "allocated_containers "
  val ALLOCATED_VCORES_CM_QUEUE: String = ",allocated_vcores "
  val TH_FLAG_ALLOCATED_MEMORY: String = "th_flag_allocated_memory_mb"
  val ALLOCATED_MEMORY: String = ",allocated_memory_mb "
  val PENDING_CONTAINERS: String = ",pending_containers "
  val TH_FLAG_PENDING_VCORES: String = "th_flag_pending_vcores"
  val PENDING_VCORES: String = ",pending_vcores "
  val TH_FLAG_PENDING_MEMORY: String = "th_flag_pending_memory_mb"
  val PENDING_MEMORY: String = ",pending_memory_mb"
  val ALLOCATED_CONTAINERS_VAL: String = "allocated_containers"
  val ALLOCATED_MEMORY_COL: String = "allocated_memory_mb"
  val PENDING_CONTAINERS_COL: String = "pending_containers"
  val PENDING_VCORES_COL: String = "pending_vcores"
  val PENDING_MEMORY_COL: String = "pending_memory_mb"
  val JOB_NAME: String = "job_name"
  val STATE: String = "state"
  val USER_NAME: String = "user_name"
  val START_TIME: String = "start_time"
  val MAPPER_COUNT: String = "mapper_count"
  val OOZIELAUNCHER: String = "root.ADMIN.oozie-launcher"
  val JOBCOUNTER: String = "org.apache.hadoop.mapreduce.JobCounter"
  val LAUNCHED_MAP_TASKS: String = "Launched map tasks"
  /**
   * "csv" with "header" set to "true" are the format and option strings of Spark's file reader.
   */
  val CSV_FORMAT: String = "csv"
  val HEADER: String = "header"
  val HEADER_VALUE: String = "true"
  val RUNNING_STATE: String = "RUNNING"
  /**
   * "_c0" is the name Spark gives the first column of a CSV read without a header.
   */
  val COLUMNC0: String = "_c0"
  /**
   * "leftanti" is Spark's name for a left anti join.
   */
  val LEFTANTI: String = "leftanti"
  /**
   * Glob that matches files whose names start with "part".
   */
  val PARTFILE: String = "part*"
}
