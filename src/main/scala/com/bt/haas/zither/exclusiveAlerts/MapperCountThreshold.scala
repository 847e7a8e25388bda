/*
 * Finds finished YARN jobs whose mapper count exceeds a threshold from a properties file, writes
 * them to a CSV attachment and reports a summary through a shared accumulator. apply validates the
 * alert entry, calls getJobMapperCount and generates the attachment only when rows come back.
 * getJobMapperCount keeps a job-id log at logFilePath so that jobs already logged today are
 * skipped through a left anti join. A log last modified on another day is reset and refilled.
 */
package com.bt.haas.zither.exclusiveAlerts

import java.time.LocalDate

import com.bt.haas.zither.components.ExclusiveAlert
import com.bt.haas.zither.config.{AlertConfig, ApplicationConfig}
import com.bt.haas.zither.constants._
import com.bt.haas.zither.exceptions.InvalidApplicationArgumentException
import com.bt.haas.zither.utils.{AlertUtils, FileUtils, HdfsUtils}
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.hadoop.mapred.JobClient
import org.apache.spark.sql.functions._
import org.apache.spark.sql.DataFrame

import scala.collection.mutable.ListBuffer
import scala.sys.process._

/**
  * This Alerts tracks the YARN jobs ran against the set mapper count and generate
  * alerts
  */
class MapperCountThreshold(alertName: String, alertEntry: Map[String, String]) extends ExclusiveAlert {

  var clusterId: String = _
  var tempDir: String = _
  var parsedDir: String = _
  var enrichedDir: String = _
  /**
   * Stays null when the entry has no command template key, since orNull turns None into null.
   */
  var cmdPlaceholder: String = alertEntry.get(FeedConstants.CMD_TEMPLATE).orNull
  var hiveQuery: String = _
  var oozieHiveTablePath: String = _
  /**
   * Read with get at construction, so a missing key throws NoSuchElementException before any
   * method runs. File names are appended to it with no separator, so it needs a trailing one.
   */
  var attachmentPath = alertEntry.get(AlertConstants.ATTACHMENT_PATH).get
  /**
   * Also read with get at construction. This path holds one job id per line and is read back as
   * headerless CSV and listed for its modification time.
   */
  var logFilePath = alertEntry.get(AlertConstants.LOG_PATH).get
  var successControlDirPath: String = _

  /**
   * Throws rather than returning false. It checks in order for any value that is a single space,
   * then an empty map, then any null value; an entry passing all three returns true. An
   * empty-string value passes.
   */
  override def validateFeedEntry(entry: Map[String, String]): Boolean = {
    ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}" + s"validating the Feed entry...")
    var flag = true
    if (entry.values.exists(_ == " ")) {
      flag = false
      throw InvalidApplicationArgumentException(s"Application argument value ${entry} is empty with space.")
    } else if (entry.isEmpty) {
      flag = false
      throw InvalidApplicationArgumentException(s"Application argument value ${entry} is empty.")
    } else if (entry.values.exists(_ == null)) {
      flag = false
      throw InvalidApplicationArgumentException(s"Application argument value ${entry} is null.")
    }
    flag = true
    flag
  }

  override def getRawDataFromRestCallAndWriteToTempDir(): Path = ???

  override def parseRawDataAndWriteToPartitionDir(tempDirPath: Path): Path = ???

  override def enrichParsedDataAndWriteToPartitionDir(parsedPartitionDirPath: Path): Unit = ???

  override def getThresholdRecordsFromRawData(commands: String): DataFrame = {
    null
  }

  /**
   * Same three checks and order as validateFeedEntry. apply relies on it, so an invalid alert
   * entry throws before any job data is read.
   */
  override def validateAlertEntry(entry: Map[String, String]): Boolean = {
    ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}" + s"validating the Feed entry...")
    var flag = true
    if (entry.values.exists(_ == " ")) {
      flag = false
      throw InvalidApplicationArgumentException(s"Application argument value ${entry} is empty with space.")
    } else if (entry.isEmpty) {
      flag = false
      throw InvalidApplicationArgumentException(s"Application argument value ${entry} is empty.")
    } else if (entry.values.exists(_ == null)) {
      flag = false
      throw InvalidApplicationArgumentException(s"Application argument value ${entry} is null.")
    }
    flag = true
    flag
  }

  override def getAlertEntriesFromEnriched(query: String): DataFrame = {
    null
  }

  /**
    * Checks the number of mappers used by YARN job
    * Returns a dataframe based on the conditions
    */
  def getJobMapperCount(): DataFrame = {
    ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}" + s"Calling Job list Mapper count api method")
    val conf = ApplicationConfig.spark.sparkContext.hadoopConfiguration
    val jobconf = new JobClient(conf)
    // Job list rows supply the state, job id and mapper count columns used by the filters below.
    val jobList = AlertUtils.jobListDf
    jobconf.close()
    var finalDf = ApplicationConfig.spark.emptyDataFrame
    ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}" + s"Got The dataframe with Job list ${jobList.count} ")
    val properties = new java.util.Properties
    val inStream = HdfsUtils.getPropertiesFromFile(AlertConfig.properties_file_path)
    properties.load(inStream)
    inStream.close

    /*
     * If the job id log file is empty, all non-running jobs are recorded in it;
     * otherwise only the jobs not yet recorded are considered (see below).
     */
    if (ApplicationConfig.spark.read.format(ApplicationConstants.CSV_FORMAT)
      .load(logFilePath).isEmpty) {
      ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}" + s"INSIDE IF")
      val sqlContext = ApplicationConfig.spark.sqlContext
      import sqlContext.implicits._
      // Ids of all non-running jobs are collected to the driver and written to the empty log, so
      // later runs on the same day skip them.
      val jobListBuffer: ListBuffer[String] = jobList.filter(!($"state" === AlertConstants.RUNNING_STATE)).select(AlertConstants.JOB_ID).map(r => r.getString(0)).collect.toList.to[ListBuffer]
      FileUtils.appendDataToFile(new Path(logFilePath), jobListBuffer)
      // Keeps non-running jobs above the threshold. With a threshold of 100, a job with 150
      // mappers is kept and one with exactly 100 is dropped.
      finalDf = jobList.filter(!($"state" === AlertConstants.RUNNING_STATE)).filter(col(AlertConstants.MAPPER_COUNT)
        > properties.getProperty("MAPPER_COUNT_TH_VALUE"))
    } else if (!ApplicationConfig.spark.read.format(ApplicationConstants.CSV_FORMAT)
      .load(logFilePath).isEmpty) {
      var mapperCountThresholdValue = (properties.getProperty("MAPPER_COUNT_TH_VALUE"))
      ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}" + s"INSIDE ELSE ${mapperCountThresholdValue}")
      // Read without a header, so the single column arrives as _c0 and is renamed to the job id.
      val df = ApplicationConfig.spark.read.format(ApplicationConstants.CSV_FORMAT).load(logFilePath).withColumnRenamed(AlertConstants.COLUMNC0, AlertConstants.JOB_ID)
      // The left anti join keeps only jobs whose id is not yet in the log file. It is evaluated
      // here, before the new ids are appended to that file below.
      val joinDf = jobList.join(df, jobList(AlertConstants.JOB_ID) === df(AlertConstants.JOB_ID), AlertConstants.LEFTANTI).localCheckpoint()
      ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}" + s"INSIDE ELSE " + df.count())
      ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}" + s"INSIDE ELSE " + joinDf.count())
      val conf = ApplicationConfig.spark.sparkContext.hadoopConfiguration
      val fs = FileSystem.get(conf)
      val dirPath = new org.apache.hadoop.fs.Path(logFilePath)
      // Lists the log path itself. For a single file this yields one status, whose modification
      // time is formatted as yyyy-MM-dd below.
      val filestatus = fs.listStatus(dirPath)
      val modificationDates = new StringBuilder
      import java.text.SimpleDateFormat
      val sdf = new SimpleDateFormat("yyyy-MM-dd")
      // Dates from every status are appended with no separator, so the string equals today's date
      // only when exactly one status was listed.
      filestatus.foreach(f => modificationDates.append(sdf.format(f.getModificationTime)))
      // LocalDate's toString uses the same yyyy-MM-dd form as sdf, which is what lets the plain
      // string comparison below work.
      val now = LocalDate.now
      /*
       * If the job id file was modified today, only the jobs not yet recorded
       * in it are appended and checked; otherwise all non-running jobs are
       * written to the file and checked.
       */
      if (!joinDf.head(1).isEmpty && modificationDates.toString.equals(now.toString)) {
        ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}" + s"INSIDE IF of ELSE Job_id file is created today")
        val sqlContext = ApplicationConfig.spark.sqlContext
        import sqlContext.implicits._
        // Only ids missing from the log are appended, so ids already written today are not written
        // again.
        val jobListBuffer: ListBuffer[String] = joinDf.filter(!($"state" === AlertConstants.RUNNING_STATE)).select(AlertConstants.JOB_ID).map(r => r.getString(0)).collect.toList.to[ListBuffer]
        FileUtils.appendDataToFile(new Path(logFilePath), jobListBuffer)
        finalDf = joinDf.filter(!($"state" === AlertConstants.RUNNING_STATE)).filter(col(AlertConstants.MAPPER_COUNT)
          > properties.getProperty("MAPPER_COUNT_TH_VALUE"))
      } else if (!joinDf.head(1).isEmpty && !modificationDates.toString.equals(now.toString)) {
        ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}" + s"INSIDE ELSE of ELSE Job_id file is created yesterday")
        // Removes the log written on an earlier day and recreates it empty through the hadoop
        // shell. !! throws when a command exits with a non-zero status.
        var command = s"hadoop fs -rm ${logFilePath}"
        command.!!
        command = s"hadoop fs -touchz ${logFilePath}"
        command.!!
        val sqlContext = ApplicationConfig.spark.sqlContext
        import sqlContext.implicits._
        // The log was reset above, so every non-running job is written to it again.
        val jobListBuffer: ListBuffer[String] = jobList.filter(!($"state" === AlertConstants.RUNNING_STATE)).select(AlertConstants.JOB_ID).map(r => r.getString(0)).collect.toList.to[ListBuffer]
        FileUtils.appendDataToFile(new Path(logFilePath), jobListBuffer)
        // Checks every non-running job again, including ones already alerted on the earlier day.
        finalDf = jobList.filter(!($"state" === AlertConstants.RUNNING_STATE)).filter(col(AlertConstants.MAPPER_COUNT)
          > properties.getProperty("MAPPER_COUNT_TH_VALUE"))
      }
    }
    // Stays the empty DataFrame when the anti join finds no new jobs, whatever the log's
    // modification date.
    return finalDf
  }

  /*
   * Generate CSV attachment for threshold records
   */
  def generateAttachment(queryOutputDf: DataFrame): Path = {
    ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}" + s"Inside generate attachment")
    val date = new java.util.Date()
    val sdf = new java.text.SimpleDateFormat("yyyyMMdd-HHmmss")
    // Writes the rows as CSV into the attachment directory using the preferred mode and coalesce
    // factor. That write produces the part file looked up next.
    FileUtils.writeDataframeToFile(queryOutputDf, attachmentPath, ApplicationConstants.CSV_FORMAT, ApplicationConstants.PREFERRED_MODE, ApplicationConstants.PREFERRED_COALESCE_FACTOR)
    val fs = FileSystem.get(ApplicationConfig.spark.sparkContext.hadoopConfiguration)
    val fileName = fs.globStatus(new Path(attachmentPath + AlertConstants.PARTFILE))(0).getPath.getName
    // Renames that part file to a name stamped with the current time, in the form
    // ex_yarn_mapper_count_threshold_yyyyMMdd-HHmmss.csv.
    fs.rename(new Path(attachmentPath + fileName), new Path(attachmentPath + "ex_yarn_mapper_count_threshold_" + sdf.format(date) + ".csv"))
    val attachedFileName = attachmentPath + "ex_yarn_mapper_count_threshold_" + sdf.format(date) + ".csv"
    // The renamed file's full path goes into the shared accumulator as one pipe-terminated field
    // of the alert summary.
    ApplicationConfig.acc.add(attachedFileName + "|")

    // Returns the attachment directory, not the renamed file; apply ignores the value.
    return new Path(attachmentPath)
  }

  override def appendAlertEntryInOozieAlertMgmtTablePath(attachmentFilePath: Path): Unit = {
    FileUtils.writeDataframeToFile(null, null, ApplicationConstants.PARQUET_FORMAT, ApplicationConstants.PREFERRED_MODE, ApplicationConstants.PREFERRED_COALESCE_FACTOR)
  }

  override def apply(): Unit = {
    if (validateAlertEntry(alertEntry)) {
      ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}" + s"Forming the query")
      val alertRecords = getJobMapperCount()
      // After validation, each run adds six pipe-terminated fields: control type with alert name,
      // then row count, then either four NA values or the attachment path followed by three NA
      // values.
      ApplicationConfig.acc.add(ApplicationConfig.control_type + " " + alertName + "|")
      ApplicationConfig.acc.add(alertRecords.count().toString() + "|")
      if (alertRecords.head(1).isEmpty) {
        ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}" + s"No Data")
        ApplicationConfig.acc.add("NA" + "|")
        ApplicationConfig.acc.add("NA" + "|")
        ApplicationConfig.acc.add("NA" + "|")
        ApplicationConfig.acc.add("NA" + "|")
      } else {
        generateAttachment(alertRecords)
        ApplicationConfig.acc.add("NA" + "|")
        ApplicationConfig.acc.add("NA" + "|")
        ApplicationConfig.acc.add("NA" + "|")
      }
    }
  }

  override def deleteSuccessControlFile(directoryPath: String, feedName: String): Boolean = ???
}
