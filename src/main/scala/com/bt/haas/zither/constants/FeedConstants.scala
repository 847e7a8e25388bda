/*
 * Holds the constants shared by the feed jobs. These include feed and table names, directory and
 * key names, and column names for several feed schemas. They also cover threshold limits with
 * their flag values, SQL templates, and split or replace patterns for queue and cluster names.
 * Every member is an immutable val on a singleton object, so there is no state and no required
 * call order, and changing a value changes it for every reader at once. Column-name strings must
 * match the schema of the data they address exactly, including case.
 */
package com.bt.haas.zither.constants

object FeedConstants {

  /**
   * The F_ values all start with "f_", while the H_ values below carry no prefix and are a
   * separate set of names, so one group cannot stand in for the other.
   */
  val F_YARN_ALL_APPS = "f_yarn_all_apps"
  val F_CM_QUEUE_USAGE = "f_cm_queue_usage"
  val F_CM_IMPALA_JOBS = "f_cm_impala_jobs"
  val F_HDFS_FS_DATA = "f_hdfs_fs_data"
  val F_YARN_CLUSTER = "f_yarn_cluster"
  val F_YARN_JOB_HISTORY = "f_yarn_job_history"

  val H_CM_IMPALA = "cm_impala"
  val H_CM_QUEUE = "cm_queue"
  val H_FEEDS = "feeds"
  val H_FS_IMAGE = "fs_image"
  val H_YARN_ALL_APPS = "yarn_all_apps"
  val H_YARN_CLUSTER = "yarn_cluster"
  val H_YARN_HISTORY_JOBS = "yarn_history_jobs"

  val SUCCESS_CTRL_DIR = "ctrl"
  val CLUSTER_ID = "id"
  val FEED_NAME = "name"
  val TEMP_DIR = "temp"
  val PARSED_DIR = "par"
  val EN_DIR = "en"
  val CMD_TEMPLATE = "cmd"
  val JOB_GROUP = "HIVE"
  val COUNTER_NAME = "CREATED_FILES"
  val JCEKS_ALIAS = "zither_user"
  val START_TIME = "start_time"
  val END_TIME = "end_time"
  /**
   * These indexes are the distinct positions 0, 1 and 2, so any sequence read with all three needs
   * at least three elements; reading index 2 from a two-element array throws.
   */
  val KEYTAB_FILE_PATH_INDEX = 0
  val KEYTAB_FILE_NAME_INDEX = 1
  val KEYTAB_PRINCIPLE_INDEX = 2
  val LEFT_ANTI = "leftanti"
  val FS_IMAGE_FILE_NAME = "zither_fsimage.csv"

  //fields in FSImage File
  val PATH = "path"
  val REPLICATION = "replication"
  val MODIFICATION_TIME = "modification_time"
  val ACCESS_TIME = "access_time"
  val PREFFERED_BLOCK_SIZE = "preferred_block_size"
  val BLOCKS_COUNT = "blocks_count"
  val FILE_SIZE = "file_size"
  val NSQUOTA = "nsquota"
  val DSQUOTA = "dsquota"
  val PERMISSION = "permission"
  val USER_NAME = "user_name"
  val GROUP_NAME = "group_name"
  val TIMESTAMP = "timestamp"
  val IDENTIFIER = "identifier"
  val OVERALL_FILE_SIZE_MB = "overall_file_size_mb"
  val AVG_FILE_SIZE_MB = "avg_file_size_mb"
  val MIN_FILE_SIZE_MB = "min_file_size_mb"
  val MAX_FILE_SIZE_MB = "max_file_size_mb"
  val USER_NAME_LIST = "user_name_list"
  val FILE_COUNT = "file_count"
  val TH_FLAG_FILE_COUNT = "th_flag_file_count"
  val TH_FLAG_AVG_FILE_SIZE = "th_flag_avg_file_size"

  //cloudera manager Yarn Job Hostory fields
  val APP_ID_EN = "app_id_en"
  /**
   * Unlike its neighbours this value is camelCase, so any column lookup using it must match that
   * exact spelling.
   */
  val EXECUTION_TIME_SECONDS = "executionTimeSeconds"
  val FINISH_TIME = "finish_time"
  val EXECUTION_TIME_MINUTES = "execution_time_minutes"
  val QUEUE_NAME = "queue_name"
  val CAD_USER = "cad_user"
  val APP_TYPE = "app_type"
  val APP_NAME = "app_name"
  val APP_STATE = "app_state"
  val FINAL_STATUS = "final_status"
  val APP_ID = "app_id"
  val TH_FLAG_EXECUTION_TIME = "th_flag_execution_time"
  val RUN_TYPE = "run_type"
  val JOB_ID_EN = "job_id_en"
  val JOB_ID = "job_id"

  val FORK_JOIN_POOL_CONSTANT = 100
  val COUNTER_VALUE = 2000

  //Cloudera Manager Yarn Job History Fields
  val USAGE_FLAG_MAP = "usage_flag_map"
  val MAPS_COMPLETED = "maps_completed"
  val USAGE_FLAG_REDUCER = "usage_flag_reducer"
  val REDUCES_COMPLETED = "reduces_completed"
  val USAGE_FLAG_FILES_PRODUCED = "usage_flag_files_produced"
  val FILES_PRODUCED = "files_produced"

  /**
   * Both templates hold the placeholders <tab>, <clsid>, <partm> and <loc>, which must be replaced
   * textually before the statement is run. They differ only in the first partition column name.
   * For example, replacing <tab> with t1 gives "ALTER TABLE HAASDAP6035_12672.t1 ADD PARTITION
   * ...", and the other three values end up inside single quotes.
   */
  val ADD_PARTITION_QUERY_PH_RG = "ALTER TABLE HAASDAP6035_12672.<tab> ADD PARTITION (RG_cluster_id='<clsid>', p_month='<partm>') LOCATION '<loc>'"
  val ADD_PARTITION_QUERY_PH = "ALTER TABLE HAASDAP6035_12672.<tab> ADD PARTITION (cluster_id='<clsid>', p_month='<partm>') LOCATION '<loc>'"

  //f_yarn_cluster
  val ACTIVE_NODES = "active_nodes"
  val ALLOCATED_MB = "allocated_mb"
  val ALLOCATED_VCORES = "allocated_vcores"
  val APPS_COMPLETED = "apps_completed"
  val APPS_FAILED = "apps_failed"
  val APPS_KILLED = "apps_killed"
  val APPS_PENDING = "apps_pending"
  val APPS_RUNNING = "apps_running"
  val APPS_SUBMITTED = "apps_submitted"
  val AVAILABLE_MB = "available_mb"
  val AVAILABLE_VCORES = "available_vcores"
  val CONTAINERS_ALLOCATED = "containers_allocated"
  val CONTAINERS_PENDING = "containers_pending"
  val CONTAINERS_RESERVED = "containers_reserved"
  val DECOMMISSIONED_NODES = "decommissioned_nodes"
  val DECOMMISSIONING_NODES = "decommissioning_nodes"
  val LOST_NODES = "lost_nodes"
  val REBOOTED_NODES = "rebooted_nodes"
  val RESERVED_MB = "reserved_mb"
  val RESERVED_VCORES = "reserved_vcores"
  val TOTAL_MB = "total_mb"
  val TOTAL_NODES = "total_nodes"
  val TOTAL_VCORES = "total_vcores"
  val UNHEALTHY_NODES = "unhealthy_nodes"

  val DATABASE_NAME = "database_name"
  val TH_FLAG_APPS_FAILED = "th_flag_apps_failed"

  //f_cm_impala_jobs
  val DB = "db"
  val DETAILS_AVAILABLE = "details_available"
  val DURATION_MILLIS = "duration_millis"
  val QUERY_ID = "query_id"
  val QUERY_STATE = "query_state"
  val QUERY_TYPE = "query_type"
  val ROWS_PRODUCED = "rows_produced"
  val STATEMENT = "statement"
  val USER = "user"

  val ADMISSION_RESULT = "admission_result"
  val CLIENT_FETCH_WAIT_TIME = "client_fetch_wait_time"
  val CLIENT_FETCH_WAIT_TIME_PERCENTAGE = "client_fetch_wait_time_percentage"
  val CONNECTED_USER = "connected_user"
  val DDL_TYPE = "ddl_type"
  val DELEGATED_USER = "delegated_user"
  val FILE_FORMATS = "file_formats"
  val IMPALA_VERSION = "impala_version"
  val NETWORK_ADDRESS = "network_address"
  val OOM = "oom"
  val ORIGINAL_USER = "original_user"
  val PLANNING_WAIT_TIME = "planning_wait_time"
  val PLANNING_WAIT_TIME_PERCENTAGE = "planning_wait_time_percentage"
  val QUERY_STATUS = "query_status"
  val SESSION_ID = "session_id"
  val SESSION_TYPE = "session_type"
  val STATS_CORRUPT = "stats_corrupt"
  val STATS_MISSING = "stats_missing"
  val COORDINATOR_HOST_ID = "coordinator_host_id"

  /**
   * These flag values are lower-case, while the "RED"/"GREEN" constants below are upper-case, so a
   * case-sensitive comparison treats "red" and "RED" as different values.
   */
  val TH_FLAG = "red"
  val DEFAULT_FLAG = "green"

  val DURATION_MINS = "duration_minutes"
  val TH_FLAG_QUERY_STATE = "th_flag_query_state"

  //CONSTANTS
  val CM_IMPALA_TH_FLAG = "RED"
  val CM_IMPALA_TH_FLAG_DEFAULT = "GREEN"
  val QUERY_STATE_RUNNING = "RUNNING"

  //Impala Execution Time
  val IMPALA_EXEC_TH_VALUE = 10

  //YARN_CLUSTER CONSTANTS

  val TH_FLAG_ALLOCATED_CONTAINERS = "th_flag_allocated_containers"
  val TH_FLAG_ALLOCATED_VCORES = "th_flag_allocated_vcores"
  val TH_FLAG_ALLOCATED_MEMORY_MB = "th_flag_allocated_memory_mb"
  val TH_FLAG_PENDING_CONTAINERS = "th_flag_pending_container"
  val TH_FLAG_PENDING_VCORES = "th_flag_pending_vcores"
  val TH_FLAG_PENDING_MEMORY_MB = "th_flag_pending_memory_mb"
  /**
   * All three limits are 10, and each matching flag is RED_ plus a two-letter suffix. RED_AV is
   * also the value of ALLOCATED_VCORES_COL_VAL, so a column holding RED_AV alone cannot tell which
   * constant set it.
   */
  val ALLOCATED_VCORES_TH_VALUE = 10
  val CONTAINERS_PENDING_TH_VALUE = 10
  val APPS_FAILED_TH_VALUE = 10
  val ALLOCATED_VCORES_TH_FLAG = "RED_AV"
  val CONTAINERS_PENDING_TH_FLAG = "RED_CP"
  val APPS_FAILED_TH_FLAG = "RED_AF"

  val YARN_CLUSTER_TH_FLAG_DEFAULT = "GREEN"

  /**
   * This limit of 50 is separate from the limits of 10 above. The RED_ values below are distinct
   * from one another, and GREEN is the default.
   */
  val THRESHOLD_CHECK_VALUE = 50
  val ALLOCATED_CONTAINERS_COL_VAL = "RED_AC"
  val ALLOCATED_VCORES_COL_VAL = "RED_AV"
  val ALLOCATED_MEMRY_MB_COL_VAL = "RED_AM"
  val PENDING_CONTAINERS_COL_VAL = "RED_PC"
  val PENDING_VCORES_COL_VAL = "RED_PV"
  val PENDING_MEMORY_MB_COL_VAL = "RED_PM"
  val DEFAULT_VALUE = "GREEN"

  val QUEUE_CHECK_VALUE = "HAAS"
  /**
   * The delimiters are escaped as regular expressions because "(" and "." are metacharacters. For
   * example, "a.b.c".split(QUEUE_DELIM2) gives a, b, c, whereas an unescaped "." matches every
   * character and yields an empty array.
   */
  val QUEUE_DELIM1 = "\\("
  val QUEUE_DELIM2 = "\\."
  /**
   * The split positions are stored as strings, so they need toInt before indexing. With "2" the
   * third part is picked, and a name with fewer than three parts has no such element.
   */
  val QUEUE_SPLIT1 = "0"
  val QUEUE_SPLIT2 = "2"
  val QUEUE_NAME_DEFAULT = "NA"

  /**
   * This is the same escaped "(" as QUEUE_DELIM1, while "-" needs no escape. CLUSTER_SPLIT "1"
   * selects the second part after a split.
   */
  val CLUSTER_DELIM1 = "\\("
  val CLUSTER_DELIM2 = "-"
  val CLUSTER_SPLIT = "1"

  /**
   * As a regex, "\\)" matches a literal ")", so replaceAll with the empty destination removes
   * every closing parenthesis: "x(y)" becomes "x(y".
   */
  val REPLACE_SRC_VALUE = "\\)"
  val REPLACE_DEST_VALUE = ""
  val CLUSTER_1D = "1D"
  val CLUSTER_1E = "1E"

}
