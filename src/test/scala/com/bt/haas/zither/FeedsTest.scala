/*
 * Runs each feed end to end against canned responses. serve puts a response in the in-memory HTTP
 * server, resetFeed clears the feed's HDFS stages and recreates its tables, and runFeed runs
 * clusters 1D and 1E and returns the control record. Each test then checks the parsed parquet
 * partition, the enriched Hive table read through hive, and the success marker and temp dir
 * through assertFinished. Reruns with the same or extra input check that only new records are
 * added.
 */
package com.bt.haas.zither

import java.io.File

import com.bt.haas.zither.ZitherTestCluster._
import org.apache.hadoop.fs.Path
import org.apache.hadoop.hdfs.tools.DFSAdmin
import org.apache.spark.sql.{DataFrame, Row}
import org.junit.Assert._
import org.junit.Test

/** Jobs 1-6: each feed through Initialize.main with t_feed arguments, on responses fetched by its own command. */
class FeedsTest {

  private def parquet(path: String): DataFrame = spark.read.parquet(path)

  private def hive(table: String, columns: String, cluster: String = "1D"): Array[Row] = {
    // The run wrote new files under the table, so the cached file listing is refreshed first.
    spark.catalog.refreshTable(s"$Database.$table")
    // :cluster is bound as a named parameter. Ordering by the first selected column keeps the Seq
    // comparisons deterministic.
    spark.sql(s"select $columns from $Database.$table where cluster_id = :cluster order by 1", Map("cluster" -> cluster)).collect()
  }

  /** The success marker is back and the temp dir is empty. */
  private def assertFinished(feed: String): Unit = {
    assertTrue(fs.exists(new Path(s"$Base/control/${feed}_SUCCESS")))
    // listStatus throws on a missing path, so this needs the temp dir to exist and to be empty.
    assertEquals(0, fs.listStatus(new Path(s"$Base/feeds/temp/$feed/1D")).length)
  }

  /** A run that fails after the local ./zither dir is made (here: no such keytab) removes that dir. */
  private def assertFailedRunCleansUp(feed: String): Unit = {
    // The keytab argument is dir, file name and principal separated by commas; the named file does
    // not exist, so fetching it fails.
    assertThrows(classOf[RuntimeException], () => run(FeedConfig, feed, jceks, "1D", "t_feed", ControlFile,
      s"$Base/keytab,missing.keytab,svcuser01@corp.example", Properties))
    assertFalse(new File("zither").exists())
  }

  @Test def yarnClusterMetrics(): Unit = {
    resetFeed("f_yarn_cluster", "yarn_cluster_parsed", "yarn_cluster_enriched")
    // These are all the metric names the response carries; each takes the value 1 unless values
    // overrides it.
    val metrics = Seq("activeNodes", "allocatedMB", "allocatedVirtualCores", "appsCompleted", "appsFailed", "appsKilled",
      "appsPending", "appsRunning", "appsSubmitted", "availableMB", "availableVirtualCores", "containersAllocated",
      "containersPending", "containersReserved", "decommissionedNodes", "decommissioningNodes", "lostNodes",
      "rebootedNodes", "reservedMB", "reservedVirtualCores", "totalMB", "totalNodes", "totalVirtualCores", "unhealthyNodes")
    val values = Map("allocatedVirtualCores" -> 24, "containersPending" -> 5, "appsFailed" -> 12)
    // This gives {"clusterMetrics":{"activeNodes":1,...,"allocatedVirtualCores":24,...}}.
    serve("/ws/v1/cluster/rm/metrics",
      metrics.map(m => s""""$m":${values.getOrElse(m, 1)}""").mkString("""{"clusterMetrics":{""", ",", "}}"))
    // The failed run comes first, so the run after it must succeed on what it left.
    assertFailedRunCleansUp("f_yarn_cluster")

    assertEquals("1D|1|NA|NA|NA|NA|t_feed f_yarn_cluster|", runFeed("f_yarn_cluster"))

    // The response's allocatedVirtualCores lands in the parsed parquet as allocated_vcores.
    assertEquals(24L, parquet(partition("parsed", "f_yarn_cluster")).head().getAs[Long]("allocated_vcores"))
    val enriched = hive("yarn_cluster_enriched", "allocated_vcores, th_flag_allocated_vcores, th_flag_pending_container, th_flag_apps_failed")
    // Under the shipped properties, 24 vcores and 12 failed apps flag red and 5 pending containers
    // flags green.
    assertEquals(Seq(Row(24L, "red", "green", "red")), enriched.toSeq)
    assertFinished("f_yarn_cluster")

    // Two entries with their own success dirs: each gets its marker back.
    val twoRows = s"$Base/config/two_rows.config"
    // The config's first line is taken as the entry to copy.
    val row = read(FeedConfig).split("\n").head
    // The copy differs only in its control dir, so each entry gets its own success marker.
    write(twoRows, row + "\n" + row.replace(s"$Base/control", s"$Base/control_2"))
    // control_2 is created before the run, which expects it to exist.
    fs.mkdirs(new Path(s"$Base/control_2"))
    run(twoRows, "f_yarn_cluster", jceks, "1D", "t_feed", ControlFile, KeytabArg, Properties)
    assertTrue(fs.exists(new Path(s"$Base/control/f_yarn_cluster_SUCCESS")))
    assertTrue(fs.exists(new Path(s"$Base/control_2/f_yarn_cluster_SUCCESS")))
  }

  /**
   * Builds one row of the apps page's script table, with start and finish in milliseconds; every
   * field is quoted, numbers included.
   */
  private def appRow(id: String, queue: String, start: Long, finish: Long, status: String): String =
    Seq(s"<a href='/cluster/app/$id'>$id</a>", "alice", "etl", "MAPREDUCE", queue, start, finish, "FINISHED", status,
      "0", "0", "0", "0", "0", "100", s"<a href='http://localhost/proxy/$id/'>History</a>")
      .map(f => "\"" + f + "\"").mkString("[", ",", "]")

  @Test def yarnAllApplicationsAddsOnlyNewApplications(): Unit = {
    resetFeed("f_yarn_all_apps", "yarn_all_apps_parsed", "yarn_all_apps_enriched")
    // 5,401,000 − 1,000 = 5,400,000 ms, which is 90 minutes; the quick app's 600,000 ms is 10
    // minutes.
    val slow = appRow("application_1_0101", "root.HAAS.analytics", 1000L, 5401000L, "FAILED")
    val quick = appRow("application_1_0102", "root.HAAS.analytics", 1000L, 601000L, "SUCCEEDED")
    serve("/cluster/apps", s"<html><script>var appsTableData=[\n$slow,\n$quick\n]</script></html>")
    assertFailedRunCleansUp("f_yarn_all_apps")
    new File("zither").mkdir() // left behind by an earlier run that was stopped
    assertEquals("1D|2|NA|NA|NA|NA|t_feed f_yarn_all_apps|", runFeed("f_yarn_all_apps"))

    assertEquals(Seq(Row("application_1_0101", 90.0, "red"), Row("application_1_0102", 10.0, "green")),
      hive("yarn_all_apps_enriched", "app_id, execution_time_minutes, th_flag_execution_time").toSeq)
    assertFinished("f_yarn_all_apps")

    // The new app lasts 60,000 ms, one minute.
    val next = appRow("application_1_0103", "root.HAAS.analytics", 1000L, 61000L, "SUCCEEDED")
    serve("/cluster/apps", s"<html><script>var appsTableData=[\n$slow,\n$quick,\n$next\n]</script></html>")
    // The page lists all three apps, but the count is 1: only the app not yet stored is added.
    assertEquals("1D|1|NA|NA|NA|NA|t_feed f_yarn_all_apps|", runFeed("f_yarn_all_apps"))
    // The parsed partition holds 3 rows, with no duplicates of the first two.
    assertEquals(3L, parquet(partition("parsed", "f_yarn_all_apps")).count())
    assertEquals(3, hive("yarn_all_apps_enriched", "app_id").length)
  }

  private def impalaQuery(id: String, state: String, millis: Long): String =
    s"""{"queryId":"$id","statement":"select 1","queryType":"QUERY","queryState":"$state",
       |"startTime":"2026-12-14T10:00:00.000Z","endTime":"2026-12-14T10:25:00.000Z","rowsProduced":1,
       |"user":"alice","database":"default","durationMillis":$millis,"detailsAvailable":true,
       |"coordinator":{"hostId":"host-1"},"attributes":{"query_status":"OK","session_type":"HIVESERVER2"}}""".stripMargin

  @Test def cmImpalaJobsAndAnEmptyQueriesArray(): Unit = {
    resetFeed("f_cm_impala_jobs", "cm_impala_parsed", "cm_impala_enriched")
    val path = "/api/v19/clusters/cluster1/services/impala/queries/impalaQueries"
    // 1,500,000 ms becomes "25.0" minutes and 60,000 ms becomes "1.0"; the flag follows
    // query_state, red for RUNNING and green for FINISHED.
    serve(path, s"""{"queries":[${impalaQuery("q-long", "RUNNING", 1500000L)},${impalaQuery("q-short", "FINISHED", 60000L)}],"warnings":[]}""")
    assertFailedRunCleansUp("f_cm_impala_jobs")
    assertEquals("1D|2|NA|NA|NA|NA|t_feed f_cm_impala_jobs|", runFeed("f_cm_impala_jobs"))

    assertEquals(Seq(Row("q-long", "RUNNING", "25.0", "red"), Row("q-short", "FINISHED", "1.0", "green")),
      hive("cm_impala_enriched", "query_id, query_state, duration_minutes, th_flag_query_state").toSeq)
    assertFinished("f_cm_impala_jobs")

    // An empty queries array is a successful run with count 0, and the earlier 2 parsed rows stay.
    serve(path, """{"queries":[],"warnings":[]}""")
    assertEquals("1D|0|NA|NA|NA|NA|t_feed f_cm_impala_jobs|", runFeed("f_cm_impala_jobs"))
    assertEquals(2L, parquet(partition("parsed", "f_cm_impala_jobs")).count())
    assertFinished("f_cm_impala_jobs")
  }

  @Test def cmQueueUsageSplitsClustersAndSkipsAHeaderOnlyFile(): Unit = {
    resetFeed("f_cm_queue_usage", "cm_queue_parsed", "cm_queue_enriched")
    val metrics = Seq("allocated_vcores", "pending_vcores", "allocated_containers", "pending_containers",
      "allocated_memory_mb", "pending_memory_mb")
    def rows(entity: String, vcores: Int) =
      // Six metric rows per entity: allocated_vcores takes the given value and the rest take 1.0.
      metrics.map(m => s"$entity,$m,2026-12-14T10:00:00.000Z,${if (m == "allocated_vcores") vcores else 1}.0")
    val path = "/api/v19/timeseries/queues/queue_usage.csv"
    // A header line, then entities whose names carry the cluster in parentheses, HAAS-1D and
    // HAAS-1E.
    serve(path, ("entityName,metricName,timestamp,value" +: (rows("root.HAAS.analytics (HAAS-1D)", 80) ++
      rows("root.HAAS.reporting (HAAS-1E)", 10))).mkString("\n"))
    // One control line holds a part per cluster: 1D|1|NA|NA|NA|NA|t_feed f_cm_queue_usage|
    // followed by 1E|1|.
    assertEquals("1D|1|NA|NA|NA|NA|t_feed f_cm_queue_usage|1E|1|", runFeed("f_cm_queue_usage"))

    // The queue name keeps only its last segment, without the prefix or the cluster suffix; 80
    // vcores flags red and the pending vcores of 1.0 flag green.
    assertEquals(Seq(Row("analytics", 80.0, "red", "green")),
      hive("cm_queue_enriched", "queue_name, allocated_vcores, th_flag_allocated_vcores, th_flag_pending_vcores").toSeq)
    assertEquals(Seq(Row("reporting", 10.0, "green", "green")),
      hive("cm_queue_enriched", "queue_name, allocated_vcores, th_flag_allocated_vcores, th_flag_pending_vcores", "1E").toSeq)
    assertFinished("f_cm_queue_usage")

    serve(path, "entityName,metricName,timestamp,value\n")
    // A header-only file appends nothing to the control file, yet the marker returns and the
    // parsed row from before stays.
    assertEquals("", runFeed("f_cm_queue_usage"))
    assertEquals(1L, parquet(partition("parsed", "f_cm_queue_usage")).count())
    assertFinished("f_cm_queue_usage")
  }

  @Test def hdfsFileSystemDataFromAnFsImage(): Unit = {
    resetFeed("f_hdfs_fs_data", "fs_image_parsed", "fs_image_enriched")
    // A file named like an fsimage but holding text makes the run fail; the next lines check the
    // failure and remove the file.
    write(s"$Base/feeds/temp/f_hdfs_fs_data/1D/fsimage_0000000000000000001", "not an fsimage")
    assertThrows(classOf[RuntimeException], () => runFeed("f_hdfs_fs_data"))
    assertFalse(new File("zither").exists())
    fs.delete(new Path(s"$Base/feeds/temp/f_hdfs_fs_data/1D/fsimage_0000000000000000001"), false)
    for (i <- 1 to 3) write(s"/user/alice/small_$i.txt", "a few bytes")
    write("/user/bob/report.txt", "one file")
    val admin = new DFSAdmin(conf)
    val image = java.nio.file.Files.createTempDirectory("fsimage").toFile
    // Entering safe mode, saving the namespace, leaving safe mode and fetching the image must each
    // return 0.
    for (command <- Seq(Array("-safemode", "enter"), Array("-saveNamespace"), Array("-safemode", "leave"),
      Array("-fetchImage", image.getPath))) assertEquals(0, admin.run(command))
    // delSrc is true, so the local image is moved into the feed's temp dir; only the first file of
    // the fetch dir is taken.
    fs.copyFromLocalFile(true, new Path(image.listFiles()(0).getPath), new Path(s"$Base/feeds/temp/f_hdfs_fs_data/1D"))

    val record = runFeed("f_hdfs_fs_data")
    // The count depends on everything else on HDFS, so only its shape is matched.
    assertTrue(record, record.matches("""1D\|\d+\|NA\|NA\|NA\|NA\|t_feed f_hdfs_fs_data\|"""))

    val enriched = hive("fs_image_enriched", "identifier, file_count, th_flag_file_count")
    // The user with three small files flags red and the user with one file flags green.
    assertTrue(enriched.contains(Row("alice", 3L, "red")))
    assertTrue(enriched.contains(Row("bob", 1L, "green")))
    assertFinished("f_hdfs_fs_data")
  }

  @Test def yarnJobHistoryReadsFilesProducedThroughJobClient(): Unit = {
    resetFeed("f_yarn_job_history", "yarn_history_jobs_parsed", "yarn_history_jobs_enriched")
    // A real job, so the job client can look it up; job_1_9999 below exists only in the served
    // page.
    val realJob = runMapReduceJob(2)
    def jobRow(id: String, maps: Int) =
      // The fields are three times in milliseconds, the job link, the name, user, queue, state and
      // map counts.
      Seq("1797281418923", "1797281424631", "1797281432570", s"<a href='/jobhistory/job/$id'>$id</a>", "Sleep job",
        "root", "default", "SUCCEEDED", maps, maps, 0, 0).map(f => "\"" + f + "\"").mkString("[", ",", "]")
    serve("/jobhistory/jobs", s"<html><script>var jobsTableData=[\n${jobRow(realJob, 2)},\n${jobRow("job_1_9999", 10)}\n]</script></html>")
    assertFailedRunCleansUp("f_yarn_job_history")

    // Map counts are compared as numbers: 10 maps is over a threshold of 5, and 2 is not.
    val properties = read(Properties)
    // The threshold is raised from 1 to 5; try/finally puts the original properties back for the
    // other tests.
    write(Properties, properties.replace("TH_MAPS_COMPLETED_FLAG_VAL=1", "TH_MAPS_COMPLETED_FLAG_VAL=5"))
    try assertEquals("1D|2|NA|NA|NA|NA|t_feed f_yarn_job_history|", runFeed("f_yarn_job_history"))
    finally write(Properties, properties)

    // The real job produced 0 files; the job the cluster does not know gets -1. Its 10 maps flag
    // red and the real job's 2 flag green.
    assertEquals(Seq(Row(realJob, 0L, "green", "green"), Row("job_1_9999", -1L, "red", "green")),
      hive("yarn_history_jobs_enriched", "job_id, files_produced, usage_flag_map, usage_flag_files_produced").toSeq)
    assertFinished("f_yarn_job_history")
  }
}
