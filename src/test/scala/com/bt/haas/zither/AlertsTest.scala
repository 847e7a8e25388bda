/*
 * Runs each alert end to end on a shared mini cluster. resetFeed and resetAlert first clear the
 * enriched table and the alert's history and attachment dirs, and a first run on nothing must give
 * the no-alert record. seed then writes one flagged row and one unflagged row, and the alert must
 * report only the flagged one. alertRun splits the control record into the alert name, the alerted
 * count and the attachment CSV path, then reads that CSV back. history reads what the alert kept,
 * so a rerun with no newer rows can be shown to add nothing.
 */
package com.bt.haas.zither

import java.io.File
import java.sql.Timestamp

import com.bt.haas.zither.ZitherTestCluster._
import org.apache.hadoop.fs.Path
import org.apache.spark.sql.Row
import org.junit.Assert._
import org.junit.Test

/**
 * Jobs 7-14: each alert through Initialize.main with t_alert arguments, on enriched rows of which
 * one is over its threshold and one under; a later run with nothing newer records "No Alert for now".
 */
class AlertsTest {

  /**
   * A def, not a val, so each seeded row takes the clock at the moment it is built; rows seeded
   * later in a test are newer than those of earlier runs.
   */
  private def now = new Timestamp(System.currentTimeMillis())

  /** Runs the alert; returns the number of records it reports and the rows of the attachment it names. */
  private def alertRun(alert: String): (Int, Array[Row]) = {
    // runAlert returns only the text this run appended to the control file, so earlier records
    // never reach the split.
    val record = runAlert(alert)
    // split takes a regex, so the pipe is escaped; a bare | would match the empty string and split
    // the record into single characters.
    val fields = record.split("\\|")
    assertEquals(record, s"t_alert $alert", fields(0))
    // The record is also the failure message, so a failed check shows it whole. The third field
    // must be a CSV under this alert's attachment dir, e.g. t_alert
    // a_x|1|<Base>/alerts/attachment/a_x/<name>.csv|.
    assertTrue(record, fields(2).startsWith(s"$Base/alerts/attachment/$alert/") && fields(2).endsWith(".csv"))
    (fields(1).toInt, spark.read.option("header", "true").csv(fields(2)).collect())
  }

  /** Runs the alert on empty history and an empty table: it records no alert and writes no attachment. */
  private def assertNoAlertOnEmptyTable(alert: String): Unit = {
    // Compared exactly, including the four NA fields and the trailing pipe.
    assertEquals(s"t_alert $alert|No Alert for now|NA|NA|NA|NA|", runAlert(alert))
    // resetAlert deleted this dir, so a run that creates it at all, even with no file inside,
    // fails here.
    assertFalse(fs.exists(new Path(s"$Base/alerts/attachment/$alert")))
  }

  /**
   * Only the three identifying columns are kept, so rows compare as Row(alert, entity, value)
   * whatever else the history stores.
   */
  private def history(alert: String): Array[Row] =
    spark.read.parquet(s"$Base/alerts/history/$alert").select("alert_type", "alert_entity", "alert_entity_value").collect()

  /**
   * Runs the alert on empty history: it alerts the one record whose `column` is `value` and records
   * `entity` with `entityValue` in the alert history; a later run with nothing newer alerts nothing.
   */
  private def assertAlertsOnce(alert: String, column: String, value: String, entity: String, entityValue: String): Unit = {
    val (count, attachment) = alertRun(alert)
    // The count comes from the control record; the next line checks the first row of the
    // attachment, so both must agree on the one alerted record.
    assertEquals(1, count)
    assertEquals(value, attachment.head.getAs[String](column))
    // The history must hold exactly one row, and its entity strings are compared literally,
    // spacing and brackets included.
    assertEquals(Seq(Row(alert, entity, entityValue)), history(alert).toSeq)
    // No rows were seeded since the first run, so this run must find nothing newer than its
    // history.
    assertEquals(s"t_alert $alert|No Alert for now|NA|NA|NA|NA|", runAlert(alert))
  }

  @Test def clusterHighUsage(): Unit = {
    val alert = "a_yarn_cluster_high_usage"
    resetFeed("f_yarn_cluster", "yarn_cluster_enriched")
    resetAlert(alert)
    assertNoAlertOnEmptyTable(alert)
    // The first row is red on all three threshold flags and the second is green on all of them, so
    // only the first should alert.
    seed("yarn_cluster_enriched",
      Map("allocated_vcores" -> 24L, "containers_pending" -> 15L, "apps_failed" -> 12L, "timestamp" -> now,
        "th_flag_allocated_vcores" -> "red", "th_flag_pending_container" -> "red", "th_flag_apps_failed" -> "red"),
      Map("allocated_vcores" -> 2L, "containers_pending" -> 1L, "apps_failed" -> 0L, "timestamp" -> now,
        "th_flag_allocated_vcores" -> "green", "th_flag_pending_container" -> "green", "th_flag_apps_failed" -> "green"))

    // The entity lists the three metrics in bracket form with a space before each comma, and the
    // values follow the same layout.
    assertAlertsOnce(alert, "allocated_vcores", "24", "[allocated_vcores ,containers_pending ,apps_failed ]", "[24 ,15 ,12 ]")
  }

  @Test def runningApplicationExecutionThreshold(): Unit = {
    val alert = "a_yarn_execution_threshold"
    resetFeed("f_yarn_all_apps", "yarn_all_apps_enriched")
    resetAlert(alert)
    assertNoAlertOnEmptyTable(alert)
    seed("yarn_all_apps_enriched",
      Map("queue_name" -> "analytics", "app_id" -> "application_1_0102", "cad_user" -> "alice", "timestamp" -> now,
        "execution_time_minutes" -> 90.0, "th_flag_execution_time" -> "red"),
      Map("queue_name" -> "analytics", "app_id" -> "application_1_0103", "cad_user" -> "alice", "timestamp" -> now,
        "execution_time_minutes" -> 10.0, "th_flag_execution_time" -> "green"))

    // execution_time_minutes is seeded as a Double, so its history value reads "90.0", not "90".
    assertAlertsOnce(alert, "app_id", "application_1_0102", "execution_time_minutes", "90.0")

    // A newer red app is added while application_1_0102 stays red in the table.
    seed("yarn_all_apps_enriched", Map("queue_name" -> "analytics", "app_id" -> "application_1_0104",
      "cad_user" -> "bob", "timestamp" -> now, "execution_time_minutes" -> 45.0, "th_flag_execution_time" -> "red"))
    // The count is 1: the app already alerted is not reported again, although it is still flagged.
    assertTrue(runAlert(alert).startsWith(s"t_alert $alert|1|"))
    // Two history rows, one per alerted app, with no duplicate for the app alerted twice.
    assertEquals("each alerted app is in the history once", 2, history(alert).length)
  }

  @Test def percentFailedApps(): Unit = {
    val alert = "a_yarn_pct_apps_failed"
    resetFeed("f_yarn_all_apps", "yarn_all_apps_enriched")
    resetAlert(alert)
    assertNoAlertOnEmptyTable(alert)
    // The rows carry no threshold flags. Analytics has 1 FAILED of 2 rows, which gives 50.0;
    // reporting has 0 of 1, which gives 0.
    seed("yarn_all_apps_enriched", Seq(("analytics", "FAILED"), ("analytics", "SUCCEEDED"), ("reporting", "SUCCEEDED"))
      .map { case (queue, status) => Map("queue_name" -> queue, "final_status" -> status, "timestamp" -> now) }: _*)

    assertAlertsOnce(alert, "queue_name", "analytics", "failed_app_percentage", "50.0")

    // A later alert adds only its own rows to the history, not those of the earlier attachment.
    seed("yarn_all_apps_enriched", Map("queue_name" -> "reporting", "final_status" -> "FAILED", "timestamp" -> now))
    // The single new reporting row is FAILED. The expected 100.0 on the next line is 1 failed of
    // 1, so only rows newer than the last run count; with reporting's earlier SUCCEEDED row
    // included it would be 50.0.
    assertTrue(runAlert(alert).startsWith(s"t_alert $alert|1|"))
    // Sorting by the numeric value makes the comparison independent of the order of the parquet
    // files.
    assertEquals(Seq(Row(alert, "failed_app_percentage", "50.0"), Row(alert, "failed_app_percentage", "100.0")),
      history(alert).toSeq.sortBy(_.getString(2).toDouble))
  }

  @Test def impalaExecutionThreshold(): Unit = {
    val alert = "a_cm_impala_exec_threshold"
    resetFeed("f_cm_impala_jobs", "cm_impala_enriched")
    resetAlert(alert)
    assertNoAlertOnEmptyTable(alert)
    // createDataFrame checks each value against the table schema, so duration and timestamp are
    // seeded as strings for this table.
    seed("cm_impala_enriched",
      Map("query_id" -> "q-long", "user" -> "alice", "query_state" -> "RUNNING", "duration_minutes" -> "25.0",
        "timestamp" -> now.toString, "th_flag_query_state" -> "red"),
      Map("query_id" -> "q-short", "user" -> "bob", "query_state" -> "FINISHED", "duration_minutes" -> "1.0",
        "timestamp" -> now.toString, "th_flag_query_state" -> "green"))

    // This alert's entity uses ", " separators, unlike the " ," of the YARN and queue alerts.
    assertAlertsOnce(alert, "query_id", "q-long", "[query_state, duration_minutes]", "[RUNNING, 25.0]")
  }

  @Test def queueHighUsage(): Unit = {
    val alert = "a_cm_queue_high_usage"
    resetFeed("f_cm_queue_usage", "cm_queue_enriched")
    resetAlert(alert)
    assertNoAlertOnEmptyTable(alert)
    // These are all six threshold flags of the queue table; queue sets only
    // th_flag_allocated_vcores from its argument and every other flag to green.
    val flags = Seq("th_flag_allocated_containers", "th_flag_allocated_vcores", "th_flag_allocated_memory_mb",
      "th_flag_pending_container", "th_flag_pending_vcores", "th_flag_pending_memory_mb")
    def queue(name: String, vcores: Double, flag: String) =
      Map("queue_name" -> name, "allocated_vcores" -> vcores, "timestamp" -> now) ++
        flags.map(f => f -> (if (f == "th_flag_allocated_vcores") flag else "green"))
    seed("cm_queue_enriched", queue("analytics", 80.0, "red"), queue("reporting", 10.0, "green"))

    // Only the red metric appears in the entity list, with its value as a Double.
    assertAlertsOnce(alert, "queue_name", "analytics", "[allocated_vcores ]", "[80.0 ]")
  }

  @Test def smallFileCount(): Unit = {
    val alert = "a_fs_small_files_threshold"
    resetFeed("f_hdfs_fs_data", "fs_image_enriched")
    resetAlert(alert)
    assertNoAlertOnEmptyTable(alert)
    seed("fs_image_enriched",
      Map("identifier" -> "alice", "user_name_list" -> "[alice]", "file_count" -> 3L, "timestamp" -> now,
        "th_flag_file_count" -> "red"),
      Map("identifier" -> "bob", "user_name_list" -> "[bob]", "file_count" -> 1L, "timestamp" -> now,
        "th_flag_file_count" -> "green"))

    // file_count is a Long, so the history value reads "3".
    assertAlertsOnce(alert, "identifier", "alice", "file_count", "3")
  }

  @Test def appFilesGeneratedThreshold(): Unit = {
    val alert = "a_yarn_app_file_count_threshold"
    resetFeed("f_yarn_job_history", "yarn_history_jobs_enriched")
    resetAlert(alert)
    assertNoAlertOnEmptyTable(alert)
    // The flag column of this table is usage_flag_files_produced, not a th_flag_ column.
    def job(id: String, files: Long, flag: String) = Map("job_id" -> id, "files_produced" -> files, "queue_name" -> "default",
      "cad_user" -> "alice", "timestamp" -> now, "usage_flag_files_produced" -> flag)
    seed("yarn_history_jobs_enriched", job("job_1_0001", 25L, "red"), job("job_1_0002", 3L, "green"))

    assertAlertsOnce(alert, "job_id", "job_1_0001", "files_produced", "25")
  }

  /**
   * No table is seeded here: the alert reads jobs that ran on the cluster's YARN and keeps a log
   * of job ids already seen.
   */
  @Test def mapperCountThresholdOnASameDayRerun(): Unit = {
    val alert = "ex_yarn_mapper_count_threshold"
    resetAlert(alert)
    val log = s"$Base/alerts/log/${alert}_job_ids.txt"
    // An empty log means no job has been seen yet.
    write(log, "")
    val twoMaps = runMapReduceJob(2)
    val oneMap = runMapReduceJob(1)

    // Jobs that other tests ran on the same YARN are listed as well.
    val (_, attachment) = alertRun(alert)
    // The attachment's header names are upper case here, unlike the other alerts.
    val alerted = attachment.map(_.getAs[String]("JOB_ID")).toSet
    // The two-map job is over the mapper-count threshold and the one-map job is not.
    assertTrue(alerted.contains(twoMaps))
    assertFalse(alerted.contains(oneMap))
    // Both ids are logged, whether alerted or not, so neither is looked at again.
    val logged = read(log).split("\n").toSet
    assertTrue(logged.contains(twoMaps) && logged.contains(oneMap))

    val threeMaps = runMapReduceJob(3)
    val (count, rerun) = alertRun(alert)
    assertEquals(1, count)
    // After the first run every earlier id is in the log, so only the new three-map job is
    // reported.
    assertEquals(Seq(threeMaps), rerun.map(_.getAs[String]("JOB_ID")).toSeq)
    // MAPPER_COUNT is read as a string because the CSV is read without schema inference.
    assertEquals("3", rerun.head.getAs[String]("MAPPER_COUNT"))
    assertTrue(read(log).split("\n").contains(threeMaps))

    // A log holding a single id is not empty: that job is not alerted again.
    write(log, threeMaps + "\n")
    val laterTwoMaps = runMapReduceJob(2)
    val afterOneId = alertRun(alert)._2.map(_.getAs[String]("JOB_ID")).toSet
    assertFalse(afterOneId.contains(threeMaps))
    assertTrue(afterOneId.contains(laterTwoMaps))

    // A run whose keytab cannot be fetched fails, and leaves no local copy behind.
    assertThrows(classOf[RuntimeException], () =>
      run(AlertConfig, alert, Properties, s"$Base/keytab,missing.keytab,svcuser01@corp.example", "t_alert", ControlFile))
    // ./zither is a relative dir in the test JVM's working directory; it must not survive the
    // failed run.
    assertFalse(new File("zither").exists())
  }
}
