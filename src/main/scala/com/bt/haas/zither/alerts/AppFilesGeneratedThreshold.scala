/*
 * Checks a configured Hive query for records that need an alert, writes any hits to a timestamped
 * CSV attachment, and logs them as Parquet under oozieHiveTablePath so later runs only alert on
 * newer data. apply validates the entry and then takes one of three paths, depending on whether
 * the log path holds files and whether any logged row carries this alertName. When earlier alerts
 * exist, the latest alerted timestamp is put into hiveQuery in place of its placeholder. Each path
 * adds six "|"-terminated strings to acc. generateAttachment must run before
 * appendAlertEntryInOozieAlertMgmtTablePath, because the latter reads back the CSV file that the
 * former has renamed.
 */
package com.bt.haas.zither.alerts

import java.text.SimpleDateFormat
import java.util.Date

import com.bt.haas.zither.components.Alert
import com.bt.haas.zither.config.ApplicationConfig._
import com.bt.haas.zither.constants.{AlertConstants, ApplicationConstants}
import com.bt.haas.zither.constants.ApplicationConstants.PARQUET_FORMAT
import com.bt.haas.zither.exceptions.{InvalidApplicationArgumentException, InvalidConfigEntryException}
import com.bt.haas.zither.utils.{FileUtils, HiveUtils}
import org.apache.hadoop.fs.Path
import org.apache.spark.sql.functions.{col, current_timestamp, lit, max}
import org.apache.spark.sql.types.StringType

/**
  * Contains functions used to alert when application files generated for a particular feed cross a certain threshold
  * It also avoid generating duplicate alerts
  */
class AppFilesGeneratedThreshold(alertName: String, alertEntry: Map[String, String]) extends Alert {
  // Get individual alert entry from config
  var hiveQuery: String = alertEntry.get(AlertConstants.HIVE_QUERY).get
  /**
   * Each lookup uses Option.get, so a missing key throws NoSuchElementException while the object
   * is being built, before validateAlertEntry runs.
   */
  var attachmentPath: String = alertEntry.get(AlertConstants.ATTACHMENT_PATH).get
  var oozieHiveTablePath: String = alertEntry.get(AlertConstants.OOZIE_HIVE_TABLE_PATH).get

  /**
   * The method either returns true or throws; every branch that sets flag to false throws straight
   * after. Only a value that is exactly one space is rejected, so Map("k" -> " ") throws while
   * Map("k" -> "  ") passes. On an empty map, exists is false, so control reaches the isEmpty
   * check.
   */
  def validateAlertEntry(entry: Map[String, String]): Boolean = {
    logger.info(s"${ApplicationConstants.FORMATTER}validating the Feed entry...")
    var flag: Boolean = true
    if (entry.values.exists(_ == " ")) {
      flag = false
      throw new InvalidApplicationArgumentException(s"Application argument value $entry is empty with space.")
    }
    else if (entry.isEmpty) {
      flag = false
      throw new InvalidApplicationArgumentException(s"Application argument value $entry is empty.")
    }
    else if (entry.values.exists(_ == null)) {
      flag = false
      throw new InvalidApplicationArgumentException(s"Application argument value $entry is null.")
    }
    else {
      flag = true
    }
    return flag
  }

  // Get alert entries from enriched table
  def getAlertEntriesFromEnriched(query: String): org.apache.spark.sql.DataFrame = {
    HiveUtils.getQueryOutput(query)
  }

  // Query the hive result and generate attachment and save it in hdfs
  def generateAttachment(queryOutputDf: org.apache.spark.sql.DataFrame): org.apache.hadoop.fs.Path = {
    logger.info(ApplicationConstants.FORMATTER + s"INSIDE generateAttachment ${attachmentPath}")
    // A single Date is formatted for both the rename target and the returned path, so the two
    // names always match even if the clock ticks between the calls.
    val date = new Date()
    val sdf = new SimpleDateFormat("yyyyMMdd-HHmmss")
    // The output is coalesced by PREFERRED_COALESCE_FACTOR. The code then globs attachmentPath +
    // PARTFILE and renames only the first match. attachmentPath is joined by plain string
    // concatenation, so it must already end with a path separator.
    FileUtils.writeDataframeToFile(queryOutputDf, attachmentPath, ApplicationConstants.CSV_FORMAT, ApplicationConstants.PREFERRED_MODE, ApplicationConstants.PREFERRED_COALESCE_FACTOR)
    val fs = org.apache.hadoop.fs.FileSystem.get(spark.sparkContext.hadoopConfiguration)
    val fileName = fs.globStatus(new org.apache.hadoop.fs.Path(attachmentPath + AlertConstants.PARTFILE))(0).getPath.getName
    fs.rename(new org.apache.hadoop.fs.Path(attachmentPath + fileName), new org.apache.hadoop.fs.Path(attachmentPath + s"app_file_generated_threshold_${sdf.format(date)}.csv"))

    val attachedFileName: String = (attachmentPath + s"app_file_generated_threshold_${sdf.format(date)}.csv")
    // This value becomes the third of the six acc entries for an alerting run. It sits between the
    // record count and the three "NA|" entries.
    acc.add(attachedFileName + "|")

    // The renamed file is returned, so the reader loads only this run's CSV.
    return new org.apache.hadoop.fs.Path(attachedFileName)
  }

  // This method will append an entry in the oozie alert management table at {oozieHiveTablePath}
  def appendAlertEntryInOozieAlertMgmtTablePath(attachmentFilePath: org.apache.hadoop.fs.Path) = {
    // The schema comes from the CSV header and type inference. The query output must therefore
    // supply the FILES_PRODUCED, JOB_ID, QUEUE_NAME and CAD_USER columns that are used below.
    val alertedDataDF = spark.read.format(ApplicationConstants.CSV_FORMAT).option(ApplicationConstants.HEADER, ApplicationConstants.HEADER_VALUE).option(ApplicationConstants.INFERSCHEMA, ApplicationConstants.INFERSCHEMA_VALUE).load(attachmentFilePath.toString)
    logger.info(ApplicationConstants.FORMATTER + "Making an entry in oozie alert management table")
    // ALERT_ENTITY holds the literal constant name, and ALERT_ENTITY_VALUE holds that column's
    // per-row value as a string. The current_timestamp stored here is what apply later reads back
    // as the maximum for this alertName.
    val oozieAlertedDataDFAdd = alertedDataDF.withColumn(AlertConstants.ALERT_TYPE, lit(alertName)).
      withColumn(AlertConstants.ALERT_ENTITY, lit(AlertConstants.FILES_PRODUCED)).
      withColumn(AlertConstants.ALERT_ENTITY_VALUE, col(AlertConstants.FILES_PRODUCED).cast(StringType)).
      withColumn(AlertConstants.ALERTED_TIMESTAMP, current_timestamp()).
      withColumn(AlertConstants.ID, col(AlertConstants.JOB_ID))

    // Getting the final column set
    val columns = Seq(AlertConstants.QUEUE_NAME, AlertConstants.CAD_USER, AlertConstants.ID, AlertConstants.ALERT_TYPE, AlertConstants.ALERT_ENTITY, AlertConstants.ALERT_ENTITY_VALUE, AlertConstants.ALERTED_TIMESTAMP)
    val colNames = columns.map(name => col(name))

    // Selecting final columns
    val oozieAlertedDataDF = oozieAlertedDataDFAdd.select(colNames: _*)

    // Written as Parquet to the same path that apply inspects on the next run; this is what stops
    // the same data from being alerted twice.
    FileUtils.writeDataframeToFile(oozieAlertedDataDF, oozieHiveTablePath, ApplicationConstants.PARQUET_FORMAT, ApplicationConstants.PREFERRED_MODE, ApplicationConstants.PREFERRED_COALESCE_FACTOR)
  }

  // Runs the alert
  def apply() = {
    if (validateAlertEntry(alertEntry)) {
      logger.info(ApplicationConstants.FORMATTER + "First call in apply")

      var query: String = ""
      var attachmentFilePath: Path = null
      // The path is empty on a first run, so there is no earlier timestamp to fill in. The query
      // is cut down to the segment chosen by SPLIT_AND_VAL and SPLIT_AND_INDEX.
      if (fs.getContentSummary(new Path(oozieHiveTablePath)).getFileCount == 0) { //meaning there is no data in oozie hive path
        logger.info(s"${ApplicationConstants.FORMATTER}INSIDE  if no files present in oozie path")
        query = hiveQuery.split(AlertConstants.SPLIT_AND_VAL)(AlertConstants.SPLIT_AND_INDEX).trim
        logger.info(s"${ApplicationConstants.FORMATTER}Forming the query ${query}")

        val alertRecords = getAlertEntriesFromEnriched(query)
        if (alertRecords.count() == 0) {
          // Whatever the outcome, acc receives six entries: the header, then either "No Alert for
          // now" with four "NA|" entries, or the count, the attachment path and three "NA|"
          // entries.
          acc.add(control_type + " " + alertName + "|")
          acc.add("No Alert for now|")
          acc.add("NA|")
          acc.add("NA|")
          acc.add("NA|")
          acc.add("NA|")
        } else {
          logger.info(ApplicationConstants.FORMATTER + "Second call in apply")
          acc.add(control_type + " " + alertName + "|")
          // count() is an action, so the query runs again here, once more after the check above.
          acc.add(alertRecords.count().toString() + "|")
          attachmentFilePath = generateAttachment(alertRecords)
          logger.info(ApplicationConstants.FORMATTER + "Third call in apply")
          acc.add("NA|")
          acc.add("NA|")
          acc.add("NA|")
          appendAlertEntryInOozieAlertMgmtTablePath(attachmentFilePath)
        }

      }
      else if (fs.getContentSummary(new Path(oozieHiveTablePath)).getFileCount > 0) { //meaning there is data in oozie hive path
        logger.info(s"${ApplicationConstants.FORMATTER}INSIDE ELSE if  files present in oozie path")
        val readOozieParquetDf = spark.read.format(PARQUET_FORMAT).load(oozieHiveTablePath)
        // Rows match when the alert type equals alertName. The Row prints as "[value]" and the brackets are stripped;
        // with no matching rows max gives null, which prints as "null".
        val maxTimeStamp = readOozieParquetDf.filter(col(AlertConstants.ALERT_TYPE) === alertName).agg(max(AlertConstants.ALERTED_TIMESTAMP)).head.toString().replace("[", "").replace("]", "")

        // The log exists but holds no rows for this alert, so the run behaves exactly like a first
        // run, using the trimmed query.
        if (maxTimeStamp == "null" || maxTimeStamp == "") //meaning there is no alert for the particular alert name in oozie hive path
        {
          logger.info(s"${ApplicationConstants.FORMATTER}INSIDE ELSE if files present in oozie path and alert entry is not there")
          query = hiveQuery.split(AlertConstants.SPLIT_AND_VAL)(AlertConstants.SPLIT_AND_INDEX).trim
          logger.info(s"${ApplicationConstants.FORMATTER}Forming the query ${query}")

          val alertRecords = getAlertEntriesFromEnriched(query)
          if (alertRecords.count() == 0) {
            logger.info(s"${ApplicationConstants.FORMATTER}No Recent data for alert ${alertName}")
            acc.add(control_type + " " + alertName + "|")
            acc.add("No Alert for now|")
            acc.add("NA|")
            acc.add("NA|")
            acc.add("NA|")
            acc.add("NA|")
          }
          else {
            logger.info(ApplicationConstants.FORMATTER + "Second call in apply")
            acc.add(control_type + " " + alertName + "|")
            acc.add(alertRecords.count().toString() + "|")
            attachmentFilePath = generateAttachment(alertRecords)
            logger.info(ApplicationConstants.FORMATTER + "Third call in apply")
            acc.add("NA|")
            acc.add("NA|")
            acc.add("NA|")
            appendAlertEntryInOozieAlertMgmtTablePath(attachmentFilePath) //add the entry into the oozie hive table
          }
        }

        else if (maxTimeStamp != "null" || maxTimeStamp != "") //meaning there is an alert in the oozie hive path for the particular alert name
        {
          logger.info(s"${ApplicationConstants.FORMATTER}INSIDE ELSE if files present in oozie path and alert entry is there")
          // replaceAll treats the placeholder as a regex and maxTimeStamp as replacement text, so
          // the query receives the timestamp in the form the Row printed it.
          query = hiveQuery.replaceAll(AlertConstants.ALERTED_TIMESTAMP_PLACEHOLDER, maxTimeStamp)
          logger.info(ApplicationConstants.FORMATTER + "query formed " + query)
          // df only decides whether to alert; on a positive count, getAlertEntriesFromEnriched
          // runs the same substituted query again to build the attachment.
          val df = HiveUtils.getQueryOutput(query)
          logger.info(ApplicationConstants.FORMATTER + "check df count " + df.count)
          if (df.count > 0) {
            val alertRecords = getAlertEntriesFromEnriched(query)

            logger.info(ApplicationConstants.FORMATTER + "Second call in apply")
            acc.add(control_type + " " + alertName + "|")
            acc.add(alertRecords.count().toString() + "|")
            attachmentFilePath = generateAttachment(alertRecords)
            logger.info(ApplicationConstants.FORMATTER + "Third call in apply")
            acc.add("NA|")
            acc.add("NA|")
            acc.add("NA|")
            appendAlertEntryInOozieAlertMgmtTablePath(attachmentFilePath) //add the entry into the oozie hive table
          }
          else if (df.count == 0) {
            // No rows came back for the substituted query, so acc gets the same six "no alert"
            // entries as the other empty paths.
            logger.info(s"${ApplicationConstants.FORMATTER}INSIDE If  alerttype is present and no alertedtimestamp greater than enriched dataframe present")
            logger.info(s"${ApplicationConstants.FORMATTER}No Recent data for alert ${alertName}")
            acc.add(control_type + " " + alertName + "|")
            acc.add("No Alert for now|")
            acc.add("NA|")
            acc.add("NA|")
            acc.add("NA|")
            acc.add("NA|")
          }
        }
      }
    }
    else {
      throw new InvalidConfigEntryException(s"Missing values in alert config file for feed ${alertName}.")

    }

  }

}
