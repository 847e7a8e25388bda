/*
 * Runs the three housekeeping modes through run with the base dir, the age in days, the mode,
 * "128", the control type, the control file and the archive dir. baseDir gives each mode a fresh
 * base dir, and the files under it sit in feed/cluster/month dirs. housekeeping returns the
 * control record, and files lists the file names a dir holds afterwards.
 */
package com.bt.haas.zither

import com.bt.haas.zither.ZitherTestCluster._
import com.bt.haas.zither.exceptions.EntityNameMismatchException
import org.apache.hadoop.fs.Path
import org.junit.Assert._
import org.junit.Test

/** Jobs 15-17: the housekeeping modes through Initialize.main with t_housekeeping arguments. */
class HousekeepingTest {

  /** A base dir six levels under the root, as a full hdfs:// URI, and its partition dir of one feed. */
  private def baseDir(mode: String): String = {
    val base = s"${fs.getUri}$Base/$mode/raw"
    fs.delete(new Path(base), true)
    base
  }

  private def housekeeping(base: String, days: Int, mode: String, archive: String = s"$Base/archive"): String =
    run(base, days.toString, mode, "128", "t_housekeeping", ControlFile, archive)

  private def files(dir: String): Seq[String] =
    // Only files are listed, sorted by name; a missing dir gives Nil, the same as an empty one.
    if (fs.exists(new Path(dir))) fs.listStatus(new Path(dir)).filter(_.isFile).map(_.getPath.getName).sorted.toSeq else Nil

  @Test def deleteRemovesFilesOlderThanTheThreshold(): Unit = {
    val base = baseDir("h_delete")
    val dir = s"$base/f_yarn_all_apps/1D/2026_12"
    write(s"$dir/old.txt", "old")
    write(s"$dir/new.txt", "new")
    // The modification time is set ten days back; -1 leaves the access time unchanged.
    fs.setTimes(new Path(s"$dir/old.txt"), System.currentTimeMillis() - 10L * 24 * 3600 * 1000, -1)

    // With a limit of 5 days only old.txt goes, and the record names the partition dir with 1 in
    // its fourth field.
    val record = housekeeping(base, 5, "h_delete")
    assertTrue(record, record.startsWith(s"t_housekeeping h_delete|NA|NA|1|NA|$dir|"))
    assertEquals(Seq("new.txt"), files(dir))

    // An age of 0 days also removes the file written moments ago.
    housekeeping(base, 0, "h_delete")
    assertEquals(Nil, files(dir))
    // A mode that is not one of the three is refused with this exception.
    assertThrows(classOf[EntityNameMismatchException], () => housekeeping(base, 0, "h_unknown"))
  }

  @Test def compactMergesParquetAndAttachmentCsvFiles(): Unit = {
    val base = baseDir("h_compact")
    val parquetDir = s"$base/f_yarn_cluster/1D/2026_12"
    // repartition(3) makes the parquet dir hold several part files before compaction.
    spark.range(30).toDF("id").repartition(3).write.parquet(parquetDir)
    val csvDir = s"$base/attachment/a_yarn_execution_threshold"
    write(s"$csvDir/alert_1.csv", "app_id,minutes\napplication_1_0101,90.0\n")
    write(s"$csvDir/alert_2.csv", "app_id,minutes\napplication_1_0104,45.0\n")

    val record = housekeeping(base, 0, "h_compact")
    // The record has a line for each compacted dir, one for the parquet dir and one for the
    // attachment dir.
    assertTrue(record, record.contains(s"t_housekeeping h_compact|NA|NA|NA|3|$parquetDir|"))
    assertTrue(record, record.contains(s"t_housekeeping h_compact|NA|NA|NA|1|$csvDir|"))
    assertEquals(1, files(parquetDir).size)
    // All 30 ids survive the merge into one file.
    assertEquals((0L until 30L).toSet, spark.read.parquet(parquetDir).collect().map(_.getLong(0)).toSet)
    assertEquals(1, files(csvDir).size)
    // The merged CSV keeps a single header, and both data rows are present.
    val rows = spark.read.option("header", "true").csv(csvDir).collect().map(r => r.getString(0) + "," + r.getString(1))
    assertEquals(Seq("application_1_0101,90.0", "application_1_0104,45.0"), rows.toSeq.sorted)
  }

  @Test def archiveMovesOldFilesUnderFeedClusterAndPartition(): Unit = {
    val base = baseDir("h_archive")
    val dir = s"$base/f_yarn_all_apps/1D/2026_12"
    write(s"$dir/part-0.parquet", "data")
    val archive = s"$Base/archive_test"
    // The archive dir is removed first, so the run has to create it.
    fs.delete(new Path(archive), true)

    val record = housekeeping(base, 0, "h_archive", archive)
    assertTrue(record, record.startsWith(s"t_housekeeping h_archive|NA|NA|NA|NA|$dir|"))
    assertEquals(Nil, files(dir))
    // The file keeps its feed/cluster/month path, now under the archive dir instead of the base.
    assertEquals(Seq("part-0.parquet"), files(s"$archive/f_yarn_all_apps/1D/2026_12"))
  }
}
