/*
 * Fixed string, boolean and integer settings shared by the application: control-type tags, file
 * format and reader option names, metric column names, save modes and audit formatting. All values
 * are immutable vals; only FORMATTER is built from an expression.
 */
package com.bt.haas.zither.constants

object ApplicationConstants {
  //Application Properties
  val SPARK_APP_NAME = "ZITHER-[RG HaaS APPLICATION MONITORING FW]"
  val FEED_CONTROL_TYPE = "t_feed"
  val KEYTAB_FILE_NAME = "svcuser01.keytab"
  val KEYTAB_PRINCIPLE = "svcuser01@corp.example"
  val ALERT_CONTROL_TYPE = "t_alert"
  val HOUSEKEEPING_CONTROL_TYPE = "t_housekeeping"

  /**
   * A single non-ASCII character, so any field text that contains it would be split.
   */
  val DELIMITER = "ç"
  val CSV_FORMAT = "csv"
  val JSON_FORMAT = "json"
  val HEADER = "header"
  val HEADER_VALUE = "true"
  val INFERSCHEMA = "inferschema"
  val INFERSCHEMA_VALUE = "true"

  //Metadata Constants
  val TIMESTAMP_COL = "timestamp"
  val METRICNAME_COL = "metricName"
  val VALUE_COL = "value"
  val CLUSTER_ID_COL = "cluster_id"
  val ENTITYNAME_COL = "entityName"

  //YARN METRICS
  val QUEUE_NAME_COL = "queue_name"
  val ALLOCATED_VCORES_COL = "allocated_vcores"
  val PENDING_VCORES_COL = "pending_vcores"
  val ALLOCATED_CONTAINERS_COL = "allocated_containers"
  val PENDING_CONTAINERS_COL = "pending_containers"
  val ALLOCATED_MEMRY_MB_COL = "allocated_memory_mb"
  val PENDING_MEMORY_MB_COL = "pending_memory_mb"

  val PARQUET_FORMAT = "parquet"
  //Hive Table Metadata properties
  val SAVE_MODES = "overwrite, append"
  /**
   * Upper case, unlike the lower-case SAVE_MODES, so comparing the two needs a case-insensitive
   * match.
   */
  val OVERWRITE_MODE = "OVERWRITE"
  val PREFERRED_MODE = "APPEND"
  val PREFERRED_COALESCE_FACTOR = 1
  /**
   * Expands to the bracketed prefix, thirty "=" characters, then "> ".
   */
  val FORMATTER = "[HELICON ::: SA] : " + ("=" * 30) + "> "
  /**
   * No spaces between entries; some are extensions (.jar) and others whole names (_SUCCESS).
   */
  val FILES_TO_IGNORE = ".hql,.jar,.log,.sh,_SUCCESS,.pig,.txt,_temporary,.xml,.dat,.properties,.param,.hive,.keytab,.conf,_metadata,_common_metadata,.avsc,.bash"
  val WORKSPACE_AS_NAME = "workspace"
  /**
   * Each flag's two values are paired under separate names so call sites read by meaning rather
   * than bare true/false.
   */
  val DO_NOT_DELETE_SOURCE = false
  val DELETE_SOURCE = true
  val OVERWRITE_DESTINATION = true
  val DO_NOT_OVERWRITE_DESTINATION = false
  val HOUSEKEEPING_CONTROL_TYPE_DELETE = "h_delete"
  val HOUSEKEEPING_CONTROL_TYPE_COMPACT = "h_compact"
  val HOUSEKEEPING_CONTROL_TYPE_ARCHIVE = "h_archive"

  val ATTACHMENT_AS_WORD = "attachment"
  val PARQUET_EXT = ".parquet"
  /**
   * HH is the 24-hour clock, so 3 pm renders as 15.
   */
  val AUDIT_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss"

}
