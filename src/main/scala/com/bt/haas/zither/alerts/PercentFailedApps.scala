/*
 * Raises an alert for queues whose share of failed applications passes a threshold. apply
 * validates the entry, then picks a query from what the parquet alert-management path already
 * holds. When there is no earlier record for this alert name, it uses the piece of hiveQuery found
 * by splitting on SPLIT_WHERE_VAL; otherwise it uses the whole query with the placeholder replaced
 * by the latest alerted timestamp. getAlertEntriesFromEnriched computes per-queue failure
 * percentages, generateAttachment writes the flagged rows to a timestamped CSV, and
 * appendAlertEntryInOozieAlertMgmtTablePath reads that CSV back into the parquet path, whose
 * timestamps steer the next run. Results are pushed as pipe-terminated strings into the shared
 * ApplicationConfig.acc accumulator.
 */
package com.bt.haas.zither.alerts

import java.text.SimpleDateFormat
import java.util.{Date, Properties}

import com.bt.haas.zither.components.Alert
import com.bt.haas.zither.config.{ApplicationConfig, AlertConfig}
import com.bt.haas.zither.constants.{AlertConstants, ApplicationConstants}
import com.bt.haas.zither.exceptions.{InvalidApplicationArgumentException, InvalidConfigEntryException}
import com.bt.haas.zither.utils.{HdfsUtils, HiveUtils}
import com.bt.haas.zither.utils.FileUtils.writeDataframeToFile
import org.apache.hadoop.fs.Path
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.StringType

/*
  PercentFailedApps class encapsulating the variables and methods for computing and alerting Percent Of Failed Apps
 */

class PercentFailedApps(alertName: String, alertEntry: Map[String, String]) extends Alert {

  // Extracting filter from AlertConfig for the Alert TYPE
  var hiveQuery = alertEntry.get(AlertConstants.HIVE_QUERY).get
  /**
   * Like hiveQuery above, this is read with .get when the object is built, so a missing key fails
   * at construction, before validateAlertEntry ever runs.
   */
  var attachmentPath = alertEntry.get(AlertConstants.ATTACHMENT_PATH).get

  /**
   * Directory of parquet alert records: apply counts its files to choose a branch and reads its
   * latest ALERTED_TIMESTAMP, and appendAlertEntryInOozieAlertMgmtTablePath writes new records
   * into it.
   */
  var oozieHiveTablePath = alertEntry.get(AlertConstants.OOZIE_HIVE_TABLE_PATH).get

  /**
   * Either returns true or throws; it never returns false. A value counts as blank only when it is
   * exactly one space, so longer runs of spaces pass. The checks run in the order space, empty
   * map, null, and the first one that fails decides the exception message.
   */
  override def validateAlertEntry(entry: Map[String, String]): Boolean = {

    ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}validating the Feed entry...")
    var flag = true

    if (entry.values.exists(_ == " ")) {
      flag = false
      throw InvalidApplicationArgumentException(s"Application argument value ${entry} is empty with space.")
    }

    if (entry.isEmpty) {
      flag = false
      throw InvalidApplicationArgumentException(s"Application argument value ${entry} is empty.")
    }

    if (entry.values.exists(_ == null)) {
      flag = false
      throw InvalidApplicationArgumentException(s"Application argument value ${entry} is null.")
    }

    flag = true
    flag

  }

  /**
   * Groups the query rows by QUEUE_NAME and keeps queues whose failed share exceeds the threshold.
   * The share is the number of rows whose FINAL_STATUS equals FINAL_STATUS_VAL, divided by the
   * count of non-null FINAL_STATUS values, times 100, rounded to three decimals. For example, 3
   * matching rows out of 8 gives 37.5, which is kept at a threshold of 30 and dropped at 40.
   */
  def getAlertEntriesFromEnriched(query: String):DataFrame = {
    val queryDF = HiveUtils.getQueryOutput(query)
    /*
      Extracting alert thresholds from the alert properties file
      creating an inputStream using HdfsUtils.getPropertiesFromFile()
      Passing inputStream to properties loads to load all the alert and its threshold values
     */

    val properties = new Properties()
    // The threshold file is loaded from HDFS on every call, so an edited
    // TH_FLAG_FAILED_APPS_PERCENTAGE_VAL applies from the next call on.
    val inStream = HdfsUtils.getPropertiesFromFile(AlertConfig.properties_file_path)
    properties.load(inStream)
    inStream.close()

    /*
      Alerting logic
     */

    val failedAppPercentageDf = queryDF.groupBy(AlertConstants.QUEUE_NAME)
      .agg(round(sum(when(col(AlertConstants.FINAL_STATUS) === AlertConstants.FINAL_STATUS_VAL, 1).otherwise(0)) / count(AlertConstants.FINAL_STATUS) * 100, 3).as(AlertConstants.FAILED_APP_PERCENTAGE)).filter(col(AlertConstants.FAILED_APP_PERCENTAGE) > properties.getProperty("TH_FLAG_FAILED_APPS_PERCENTAGE_VAL"))

    // Every surviving queue row carries the same run timestamp into the CSV attachment and the
    // later read-back.
    failedAppPercentageDf
      .withColumn(AlertConstants.TIMESTAMP,current_timestamp())
  }

  /**
   * Spark writes the rows as files under attachmentPath. The first file matching PARTFILE is
   * renamed to percent_failed_apps_ plus a yyyyMMdd-HHmmss stamp and .csv, and that name is
   * recorded in the accumulator and returned. Paths are joined by plain concatenation, so
   * attachmentPath must end with a separator for the renamed file to sit inside it.
   */
  def generateAttachment(queryOutputDf: DataFrame): Path = {
    ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}INSIDE generateAttachment ${attachmentPath}")
    //Writing the alert records as CSV to the attachment path
    writeDataframeToFile(queryOutputDf, attachmentPath, ApplicationConstants.CSV_FORMAT, ApplicationConstants.PREFERRED_MODE, ApplicationConstants.PREFERRED_COALESCE_FACTOR)

    val date = new Date()
    // The rename target and attachedFileName both format this one Date, so they name the same file
    // even if the clock moves between the calls.
    val sdf = new SimpleDateFormat("yyyyMMdd-HHmmss")

    val fs = org.apache.hadoop.fs.FileSystem.get(ApplicationConfig.spark.sparkContext.hadoopConfiguration)
    // Only the first glob match is used; if nothing matches, indexing the empty array throws.
    val fileName = fs.globStatus(new Path(attachmentPath + AlertConstants.PARTFILE))(0).getPath.getName
    fs.rename(new Path(attachmentPath + fileName), new Path(attachmentPath + "percent_failed_apps_"+sdf.format(date)+".csv"))
    //accumulating name of attachments with delimiter '|'
    val attachedFileName = attachmentPath + "percent_failed_apps_"+sdf.format(date)+".csv"
    // This is the attachment entry among the six pipe-terminated entries that apply adds per run.
    ApplicationConfig.acc.add(attachedFileName+"|")
    // Returns the renamed file, so the read-back loads only this run's CSV.
    return new Path(attachedFileName)
  }

  // Method to append the Alert Entry in AlertManagementTable
  def appendAlertEntryInOozieAlertMgmtTablePath(attachmentFilePath: Path): Unit = {
    // Reads the CSV written by generateAttachment, using its header row and inferring the column
    // types.
    val alertedDataDF = ApplicationConfig.spark.read
      .format(ApplicationConstants.CSV_FORMAT)
      .option(ApplicationConstants.HEADER, ApplicationConstants.HEADER_VALUE)
      .option(ApplicationConstants.INFERSCHEMA, ApplicationConstants.INFERSCHEMA_VALUE)
      .load(attachmentFilePath.toString)

    ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}Making an entry in oozie alert management table")
    // Each alerted queue becomes one management record. ALERT_TYPE holds this alert's name, which
    // apply later filters on to find its latest ALERTED_TIMESTAMP. ALERT_ENTITY holds the column
    // name and ALERT_ENTITY_VALUE holds the percentage as text, while ID and CAD_USER are fixed to
    // N/A.
    val oozieAlertedDataDFAdd = alertedDataDF.withColumn(AlertConstants.ALERT_TYPE, lit(alertName))
      .withColumn(AlertConstants.ALERT_ENTITY, lit(AlertConstants.FAILED_APP_PERCENTAGE))
      .withColumn(AlertConstants.ALERT_ENTITY_VALUE, col(AlertConstants.FAILED_APP_PERCENTAGE).cast(StringType))
      .withColumn(AlertConstants.ALERTED_TIMESTAMP, current_timestamp())
      .withColumn(AlertConstants.ID, lit("N/A"))
      .withColumn(AlertConstants.CAD_USER, lit("N/A"))

      // Fixes the column set and order of each record written to the parquet path, so every run
      // appends rows of the same shape.
      val columns = Seq(AlertConstants.QUEUE_NAME, AlertConstants.CAD_USER, AlertConstants.ID, AlertConstants.ALERT_TYPE, AlertConstants.ALERT_ENTITY, AlertConstants.ALERT_ENTITY_VALUE, AlertConstants.ALERTED_TIMESTAMP)
      val colNames = columns.map(name => col(name))

    val oozieAlertedDataDF = oozieAlertedDataDFAdd.select(colNames: _*)
    // Records written here are what send the next run of apply into the timestamp branch.
    writeDataframeToFile(oozieAlertedDataDF, oozieHiveTablePath, ApplicationConstants.PARQUET_FORMAT, ApplicationConstants.PREFERRED_MODE, ApplicationConstants.PREFERRED_COALESCE_FACTOR)
  }

  // apply method which will initiate the alert check for  %FailedApplication
  def apply() = {
    // Each finished branch adds six pipe-terminated entries to the accumulator: the control type
    // with the alert name, then either No Alert for now and four NA, or the row count, the
    // attachment name from generateAttachment and three NA.
    if (validateAlertEntry(alertEntry)) {
      ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}First call in apply")
      var query=""
      // An empty parquet path means no alert has been recorded yet, so the query is cut to the
      // piece at SPLIT_AND_INDEX after splitting on SPLIT_WHERE_VAL, and the timestamp placeholder
      // is not used.
      if (ApplicationConfig.fs.getContentSummary(new Path(oozieHiveTablePath)).getFileCount == 0) {
        ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}INSIDE  if no files present in oozie path")

        query = hiveQuery.split(AlertConstants.SPLIT_WHERE_VAL)(AlertConstants.SPLIT_AND_INDEX).trim

        ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}Forming the query ${query}")

        val alertRecords = getAlertEntriesFromEnriched(query)
        // When no queue passes the threshold, nothing is written to the parquet path, so for this
        // alert the path stays as it was.
        if (alertRecords.count() == 0) {
          ApplicationConfig.acc.add(ApplicationConfig.control_type + " " + alertName + "|")
          ApplicationConfig.acc.add("No Alert for now|")
          ApplicationConfig.acc.add("NA|")
          ApplicationConfig.acc.add("NA|")
          ApplicationConfig.acc.add("NA|")
          ApplicationConfig.acc.add("NA|")
        } else {

          ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}Second call in apply")
          ApplicationConfig.acc.add(ApplicationConfig.control_type + " " + alertName + "|")

          ApplicationConfig.acc.add(alertRecords.count() + "|")

          val attachmentFilePath = generateAttachment(alertRecords)

          ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}Third call in apply")
          ApplicationConfig.acc.add("NA|")
          ApplicationConfig.acc.add("NA|")
          ApplicationConfig.acc.add("NA|")

          appendAlertEntryInOozieAlertMgmtTablePath(attachmentFilePath)
        }


      }

      else if (ApplicationConfig.fs.getContentSummary(new Path(oozieHiveTablePath)).getFileCount > 0) {
        ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}INSIDE ELSE if  files present in oozie path")

        val readOozieParquetDF = ApplicationConfig.spark.read.format(ApplicationConstants.PARQUET_FORMAT).load(oozieHiveTablePath)

        // max over an empty filter yields a one-column Row holding null, which prints as [null];
        // stripping the brackets leaves null. With a real value, stripping leaves the timestamp
        // text that is used in the query below.
        val maxTimeStamp = readOozieParquetDF.filter(col(AlertConstants.ALERT_TYPE) === alertName).agg(max(AlertConstants.ALERTED_TIMESTAMP)).head().toString().replace("[", "").replace("]", "")

        // No record for this alert name yet: the split query is used as on an empty path, but the
        // attachment and record are written without checking the count, so zero flagged queues is
        // reported as 0.
        if (maxTimeStamp == "null" || maxTimeStamp == "") {
          ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}INSIDE ELSE if files present in oozie path and alert entry is not there")
          query = hiveQuery.split(AlertConstants.SPLIT_WHERE_VAL)(AlertConstants.SPLIT_AND_INDEX).trim

          ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}Forming the query ${query}")

          val alertRecords = getAlertEntriesFromEnriched(query)

          ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}Second call in apply")
          ApplicationConfig.acc.add(ApplicationConfig.control_type + " " + alertName + "|")

          ApplicationConfig.acc.add(alertRecords.count() + "|")

          val attachmentFilePath = generateAttachment(alertRecords)

          ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}Third call in apply")
          ApplicationConfig.acc.add("NA|")
          ApplicationConfig.acc.add("NA|")
          ApplicationConfig.acc.add("NA|")

          appendAlertEntryInOozieAlertMgmtTablePath(attachmentFilePath)
        }
        else if (maxTimeStamp != "null" || maxTimeStamp != "") {
          ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}INSIDE ELSE if files present in oozie path and alert entry is there")

          // replaceAll treats the placeholder as a regular expression and substitutes every match
          // with the timestamp text.
          query = hiveQuery.replaceAll(AlertConstants.ALERTED_TIMESTAMP_PLACEHOLDER,maxTimeStamp)

          ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}query formed ${query}")
          // Used only to see whether the timestamped query returns any rows;
          // getAlertEntriesFromEnriched runs the same query again to aggregate it.
          val df = HiveUtils.getQueryOutput(query)
          ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}check df count ${df.count}")

         if (df.count > 0) {

           val alertRecords = getAlertEntriesFromEnriched(query)
           if (alertRecords.count == 0) {
             ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}No Recent data for alert ${alertName}")
             ApplicationConfig.acc.add(ApplicationConfig.control_type + " " + alertName + "|")
             ApplicationConfig.acc.add("No Alert for now|")
             ApplicationConfig.acc.add("NA|")
             ApplicationConfig.acc.add("NA|")
             ApplicationConfig.acc.add("NA|")
             ApplicationConfig.acc.add("NA|")
           }

           else {

             ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}Second call in apply")
             ApplicationConfig.acc.add(ApplicationConfig.control_type + " " + alertName + "|")

             ApplicationConfig.acc.add(alertRecords.count() + "|")

             val attachmentFilePath = generateAttachment(alertRecords)

             ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}Third call in apply")
             ApplicationConfig.acc.add("NA|")
             ApplicationConfig.acc.add("NA|")
             ApplicationConfig.acc.add("NA|")

             appendAlertEntryInOozieAlertMgmtTablePath(attachmentFilePath)
           }
          }

            else if (df.count() == 0) {
              ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}INSIDE If  alerttype is present and no alertedtimestamp greater than enriched dataframe present")

              ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}No Recent data for alert ${alertName}")
               ApplicationConfig.acc.add(ApplicationConfig.control_type + " " + alertName + "|")
               ApplicationConfig.acc.add("No Alert for now|")
               ApplicationConfig.acc.add("NA|")
               ApplicationConfig.acc.add("NA|")
               ApplicationConfig.acc.add("NA|")
               ApplicationConfig.acc.add("NA|")

            }

        }

      }
    }
    else {
      // Reached only when validateAlertEntry returns false; its own checks throw
      // InvalidApplicationArgumentException from inside it.
      throw InvalidConfigEntryException(s"Missing values in alert config file for feed ${alertName}.")
    }
  }
}
