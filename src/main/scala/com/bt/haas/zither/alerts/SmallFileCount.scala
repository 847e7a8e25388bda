/*
 * Runs one small-file-count alert. It queries through HiveUtils, writes any rows found to a
 * timestamped CSV attachment, and records them in a Parquet alert-management table. apply
 * validates the config map, then picks the query from what that table holds. With no files there,
 * or no earlier entry for this alert name, it uses one piece of hiveQuery cut by splitting;
 * otherwise it fills the timestamp placeholder with the latest alerted time for this alert. Found
 * rows go through generateAttachment, whose returned CSV path feeds
 * appendAlertEntryInOozieAlertMgmtTablePath, and each run adds six pipe-ended fields to the shared
 * ApplicationConfig.acc accumulator.
 */
package com.bt.haas.zither.alerts

import com.bt.haas.zither.components.Alert
import com.bt.haas.zither.config.ApplicationConfig.logger
import com.bt.haas.zither.config.ApplicationConfig
import com.bt.haas.zither.constants.{AlertConstants, ApplicationConstants}
import com.bt.haas.zither.exceptions.{InvalidApplicationArgumentException, InvalidConfigEntryException}
import com.bt.haas.zither.utils.{FileUtils, HiveUtils}
import org.apache.hadoop.fs.Path
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.functions.lit
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.StringType
import org.apache.spark.sql.functions.max

import java.util.Date
import java.text.SimpleDateFormat

class SmallFileCount(alertName: String, alertEntry: Map[String, String]) extends Alert {

  /**
   * Option.get throws NoSuchElementException at construction when a key is missing, so all three
   * keys must exist before validateAlertEntry ever runs.
   */
  var hiveQuery:String =  alertEntry.get(AlertConstants.HIVE_QUERY).get
  var attachmentPath:String = alertEntry.get(AlertConstants.ATTACHMENT_PATH).get
  /**
   * Directory of the Parquet alert-management table; its file count and the latest
   * ALERTED_TIMESTAMP per alert type decide which query apply runs.
   */
  var oozieHiveTablePath:String = alertEntry.get(AlertConstants.OOZIE_HIVE_TABLE_PATH).get
  /**
   * Returns true when no check throws; a value that is exactly one space, an empty map, or a null
   * value each raise InvalidApplicationArgumentException, while an empty string or two spaces
   * pass.
   */
  def validateAlertEntry(entry: Map[String, String]) : Boolean = {

    logger.info(ApplicationConstants.FORMATTER +"validating the Feed entry...")

    var flag = true

    if (entry.values.exists(_ == " ")) {
      flag = false
      throw new InvalidApplicationArgumentException("Application argument value " + entry.toString() + " is empty with space.")
    }
    // Tested after the space check, but an empty map has no values, so that check cannot fire
    // first.
    if (entry.isEmpty) {
      flag = false
      throw new InvalidApplicationArgumentException("Application argument value " + entry.toString() + " is empty.")
    }
    if (entry.values.exists(_ == null)) {
      flag = false
      throw new InvalidApplicationArgumentException("Application argument value " + entry.toString() + " is null.")
    }
    flag = true
    return flag
  }

  /**
   * Thin delegate to HiveUtils.getQueryOutput, used for every query apply runs except the counted
   * probe in the timestamp branch.
   */
  def getAlertEntriesFromEnriched(query: String): DataFrame = {
    HiveUtils.getQueryOutput(query)
  }

  /**
   * attachmentPath is joined to file names by plain concatenation, so it needs a trailing
   * separator for the CSV to land inside that directory.
   */
  def generateAttachment(queryOutputDf: DataFrame): org.apache.hadoop.fs.Path = {
    logger.info(ApplicationConstants.FORMATTER + s"INSIDE generateAttachment " + attachmentPath)
    FileUtils.writeDataframeToFile(queryOutputDf, attachmentPath, ApplicationConstants.CSV_FORMAT, ApplicationConstants.PREFERRED_MODE, ApplicationConstants.PREFERRED_COALESCE_FACTOR)
    // One Date feeds both the rename target and the returned path, so the two names match even if
    // a second passes between them.
    val date = new Date();
    val sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");

    var fs = org.apache.hadoop.fs.FileSystem.get(ApplicationConfig.spark.sparkContext.hadoopConfiguration)
    // Only the first glob match is renamed; any other part files keep their names.
    var fileName = fs.globStatus(new org.apache.hadoop.fs.Path(attachmentPath + AlertConstants.PARTFILE))(0).getPath().getName();
    fs.rename(new org.apache.hadoop.fs.Path(attachmentPath + fileName), new org.apache.hadoop.fs.Path(attachmentPath + "small_file_count_" + sdf.format(date) + ".csv"))

    val attachedFileName = attachmentPath + "small_file_count_" + sdf.format(date) + ".csv"
    // This path becomes the third of the six accumulator fields apply writes for an alert with
    // rows.
    ApplicationConfig.acc.add(attachedFileName + "|")

    // This returns the renamed file, so the caller loads only this run's CSV.
    return new org.apache.hadoop.fs.Path(attachedFileName)

  }

  /**
   * Reloads the renamed CSV with header and schema inference, so the columns named by FILE_COUNT,
   * IDENTIFIER and USER_NAME_LIST must be in the query output for the later column steps to
   * resolve.
   */
  def appendAlertEntryInOozieAlertMgmtTablePath(attachmentFilePath: org.apache.hadoop.fs.Path): Unit = {

    val alertedDataDF = ApplicationConfig.spark.read.format(ApplicationConstants.CSV_FORMAT).option(ApplicationConstants.HEADER, ApplicationConstants.HEADER_VALUE).option(ApplicationConstants.INFERSCHEMA, ApplicationConstants.INFERSCHEMA_VALUE).load(attachmentFilePath.toString())
    logger.info(ApplicationConstants.FORMATTER+"Making an entry in oozie alert management table")

    // FILE_COUNT serves twice: as the literal entity name and as the column whose value, cast to
    // string, becomes ALERT_ENTITY_VALUE; ALERTED_TIMESTAMP is the write time, which later runs
    // read back as the cutoff.
    val oozieAlertedDataDFAdd = alertedDataDF.withColumn(AlertConstants.ALERT_TYPE, lit(alertName)).withColumn(AlertConstants.ALERT_ENTITY, lit(AlertConstants.FILE_COUNT)).withColumn(AlertConstants.ALERT_ENTITY_VALUE, col(AlertConstants.FILE_COUNT).cast(StringType)).withColumn(AlertConstants.ALERTED_TIMESTAMP, current_timestamp()).withColumn(AlertConstants.ID, col(AlertConstants.IDENTIFIER)).withColumn(AlertConstants.CAD_USER, col(AlertConstants.USER_NAME_LIST)).withColumn(AlertConstants.QUEUE_NAME, lit("N/A"))
    // Fixed seven-column layout of the management rows; the select drops every other CSV column.
    val columns = Seq(AlertConstants.QUEUE_NAME, AlertConstants.CAD_USER, AlertConstants.ID, AlertConstants.ALERT_TYPE, AlertConstants.ALERT_ENTITY, AlertConstants.ALERT_ENTITY_VALUE, AlertConstants.ALERTED_TIMESTAMP)
    val colNames = columns.map(name => col(name))
    val oozieAlertedDataDF = oozieAlertedDataDFAdd.select(colNames: _*)
    // Parquet output goes to the same directory apply counts and reads on the next run.
    FileUtils.writeDataframeToFile(oozieAlertedDataDF, oozieHiveTablePath, ApplicationConstants.PARQUET_FORMAT, ApplicationConstants.PREFERRED_MODE, ApplicationConstants.PREFERRED_COALESCE_FACTOR)
  }

  /**
   * Exactly one of three query paths runs after validation, each adding six fields to acc.
   */
  def apply(): Unit = {
    if (validateAlertEntry(alertEntry)) {

      logger.info(ApplicationConstants.FORMATTER + "First call in apply")
      var query = ""
      // An empty table means no alert has been recorded yet, so no cutoff timestamp is
      // substituted.
      if (ApplicationConfig.fs.getContentSummary(new Path(oozieHiveTablePath)).getFileCount == 0) {
        logger.info(ApplicationConstants.FORMATTER + "INSIDE  if no files present in oozie path")
        // split takes a regex, and an index past the pieces throws ArrayIndexOutOfBoundsException.
        query = hiveQuery.split(AlertConstants.SPLIT_AND_VAL)(AlertConstants.SPLIT_AND_INDEX).trim()
        logger.info(ApplicationConstants.FORMATTER + s"Forming the query $query")
        val alertRecords = getAlertEntriesFromEnriched(query)
        // Either outcome adds six fields: the header, then "No Alert for now" and four NA, or the
        // row count, the attachment path and three NA.
        if (alertRecords.count() == 0) {
          ApplicationConfig.acc.add(ApplicationConfig.control_type +" "+alertName + "|")
          ApplicationConfig.acc.add("No Alert for now|")
          ApplicationConfig.acc.add("NA|")
          ApplicationConfig.acc.add("NA|")
          ApplicationConfig.acc.add("NA|")
          ApplicationConfig.acc.add("NA|")
        } else {
          logger.info(ApplicationConstants.FORMATTER + "Second call in apply")
          ApplicationConfig.acc.add(ApplicationConfig.control_type +" "+alertName + "|")
          ApplicationConfig.acc.add(alertRecords.count().toString + "|")
          val attachmentFilePath = generateAttachment(alertRecords)
          logger.info(ApplicationConstants.FORMATTER + "Third call in apply")
          ApplicationConfig.acc.add("NA|")
          ApplicationConfig.acc.add("NA|")
          ApplicationConfig.acc.add("NA|")
          appendAlertEntryInOozieAlertMgmtTablePath(attachmentFilePath)
        }
      }
      else if (ApplicationConfig.fs.getContentSummary(new Path(oozieHiveTablePath)).getFileCount > 0) {
        logger.info(ApplicationConstants.FORMATTER + "INSIDE ELSE if  files present in oozie path")
        val readOozieParquetDf = ApplicationConfig.spark.read.format(ApplicationConstants.PARQUET_FORMAT).load(oozieHiveTablePath)
        // latest alerted timestamp for this alert, with the row brackets stripped
        val maxTimeStamp = readOozieParquetDf.filter(col(AlertConstants.ALERT_TYPE) === alertName).agg(max(AlertConstants.ALERTED_TIMESTAMP)).head().toString().replace("[","").replace("]","")
        // A one-column Row prints as [value]; with no rows for this alert, max is null and the
        // stripped text is the word null, which sends control to the untimed query below.
        if (maxTimeStamp != "null" && maxTimeStamp != "") {
          logger.info(ApplicationConstants.FORMATTER + "INSIDE ELSE if files present in oozie path and alert entry is there")
          // replaceAll reads the placeholder as a regex and the timestamp as a replacement string,
          // where $ or a backslash would be special.
          query = hiveQuery.replaceAll(AlertConstants.ALERTED_TIMESTAMP_PLACEHOLDER, maxTimeStamp)
          logger.info(ApplicationConstants.FORMATTER + s"query formed $query")
          val df = HiveUtils.getQueryOutput(query)
          logger.info(ApplicationConstants.FORMATTER + s"check df count ${df.count()}")
          // The probe df only picks the branch; the same query then runs again as alertRecords,
          // whose count and rows go to the report and attachment.
          if (df.count() > 0) {
            val alertRecords = getAlertEntriesFromEnriched(query)
            logger.info(ApplicationConstants.FORMATTER + "Second call in apply")
            ApplicationConfig.acc.add(ApplicationConfig.control_type +" "+alertName + "|")
            ApplicationConfig.acc.add(alertRecords.count().toString + "|")
            val attachmentFilePath = generateAttachment(alertRecords)
            logger.info(ApplicationConstants.FORMATTER + "Third call in apply")
            ApplicationConfig.acc.add("NA|")
            ApplicationConfig.acc.add("NA|")
            ApplicationConfig.acc.add("NA|")
            appendAlertEntryInOozieAlertMgmtTablePath(attachmentFilePath)

          }
          else if (df.count() == 0) {
            logger.info(ApplicationConstants.FORMATTER + "INSIDE If  alerttype is present and no alertedtimestamp greater than enriched dataframe present")

            logger.info(ApplicationConstants.FORMATTER + s"No Recent data for alert $alertName")

            ApplicationConfig.acc.add(ApplicationConfig.control_type +" "+alertName + "|")
            ApplicationConfig.acc.add("No Alert for now|")
            ApplicationConfig.acc.add("NA|")
            ApplicationConfig.acc.add("NA|")
            ApplicationConfig.acc.add("NA|")
            ApplicationConfig.acc.add("NA|")

          }
        }
        else {
          // The table holds rows, but none for this alert name, so the run is handled like a first
          // run.
          logger.info(ApplicationConstants.FORMATTER + "INSIDE ELSE if files present in oozie path and alert entry is not there")
          query = hiveQuery.split(AlertConstants.SPLIT_AND_VAL)(AlertConstants.SPLIT_AND_INDEX).trim()
          logger.info(ApplicationConstants.FORMATTER + s"Forming the query $query")
          val alertRecords = getAlertEntriesFromEnriched(query)
          if (alertRecords.count() == 0) {
            logger.info(ApplicationConstants.FORMATTER + s"No Recent data for alert $alertName")

            ApplicationConfig.acc.add(ApplicationConfig.control_type +" "+alertName + "|")
            ApplicationConfig.acc.add("No Alert for now|")
            ApplicationConfig.acc.add("NA|")
            ApplicationConfig.acc.add("NA|")
            ApplicationConfig.acc.add("NA|")
            ApplicationConfig.acc.add("NA|")
          }
          else {
            logger.info(ApplicationConstants.FORMATTER + "Second call in apply")
            ApplicationConfig.acc.add(ApplicationConfig.control_type +" "+alertName + "|")
            ApplicationConfig.acc.add(alertRecords.count().toString + "|")
            val attachmentFilePath = generateAttachment(alertRecords)
            logger.info(ApplicationConstants.FORMATTER + "Third call in apply")
            ApplicationConfig.acc.add("NA|")
            ApplicationConfig.acc.add("NA|")
            ApplicationConfig.acc.add("NA|")
            appendAlertEntryInOozieAlertMgmtTablePath(attachmentFilePath)
          }
        }
      }
    }
    else {
      // Reached only when validateAlertEntry returns false rather than throwing.
      throw new InvalidConfigEntryException("Missing values in alert config file for feed " + alertName + ".")
    }
  }
}
