/*
 * Runs one queue-usage alert: it picks a Hive query, runs it, and when rows come back writes them
 * as a single timestamped CSV, then reads that CSV back and appends one summary row per queue to a
 * Parquet alert log. apply drives the flow and chooses the query from the log's state. An empty
 * log directory, or no earlier row for this alert name, gives the query cut at SPLIT_AND_VAL;
 * otherwise the full query is used with the newest logged timestamp filled in. Each completed run
 * adds six pipe-terminated fields to the shared accumulator acc. generateAttachment must run
 * before appendAlertEntryInOozieAlertMgmtTablePath, since the latter loads the file the former
 * returns.
 */
package com.bt.haas.zither.alerts

import java.text.SimpleDateFormat
import java.util.Date

import com.bt.haas.zither.components.Alert
import com.bt.haas.zither.config.ApplicationConfig._
import com.bt.haas.zither.constants.{AlertConstants, ApplicationConstants}
import com.bt.haas.zither.constants.AlertConstants._
import com.bt.haas.zither.constants.ApplicationConstants._
import com.bt.haas.zither.exceptions.{InvalidApplicationArgumentException, InvalidConfigEntryException}
import com.bt.haas.zither.utils.{FileUtils, HiveUtils}
import org.apache.hadoop.fs.Path
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

/**
 * alertEntry must hold HIVE_QUERY, ATTACHMENT_PATH and OOZIE_HIVE_TABLE_PATH; the fields below
 * read them with Option.get at construction, so a missing key fails with NoSuchElementException
 * before validateAlertEntry is called.
 */
class QueueHighUsage(alertName: String, alertEntry: Map[String, String]) extends Alert {

  /*
This class is for : queue utilization above threshold
 */

  var hiveQuery = alertEntry.get(HIVE_QUERY).get
  /**
   * File names are joined to this path by plain string concatenation, so it must end with a path
   * separator.
   */
  var attachmentPath = alertEntry.get(ATTACHMENT_PATH).get
  var oozieHiveTablePath = alertEntry.get(OOZIE_HIVE_TABLE_PATH).get

  /**
    * Validates map of input alert arguments and throw an exception in case an expected value is not set.
    *
    * @param entry map of alert parameters read from the configuration file.
    * @return a Boolean value on the basis  of the validation result.
    */
  def validateAlertEntry(entry: Map[String, String]): Boolean = {
    logger.info(s"${FORMATTER}validating the Feed entry...")
    var flag: Boolean = true;
    // Only a value equal to exactly one space is rejected; an empty string or several spaces pass.
    // The method returns true or throws, never false.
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

  /**
    * Load's the derived hive query as dataframe
    *
    * @param query
    * @return a Dataframe
    */
  def getAlertEntriesFromEnriched(query: String): DataFrame = {
    return HiveUtils.getQueryOutput(query)
  }

  /**
    * Generate csv file from data frame
    *
    * @param queryOutputDf
    */
  def generateAttachment(queryOutputDf: DataFrame): Path = {
    logger.info(s"${FORMATTER}INSIDE generateAttachment " + attachmentPath)
    FileUtils.writeDataframeToFile(queryOutputDf, attachmentPath, ApplicationConstants.CSV_FORMAT, PREFERRED_MODE, PREFERRED_COALESCE_FACTOR)
    // One Date is formatted twice, so the rename target and the name sent to acc and returned
    // match even if a second boundary passes in between.
    val date = new Date
    val sdf = new SimpleDateFormat("yyyyMMdd-HHmmss")
    val fs = org.apache.hadoop.fs.FileSystem.get(spark.sparkContext.hadoopConfiguration)
    // Only the first file matching PARTFILE is renamed; any other part files keep their generated
    // names.
    val fileName = fs.globStatus(new Path(attachmentPath + PARTFILE))(0).getPath.getName
    fs.rename(new Path(attachmentPath + fileName), new Path(attachmentPath + s"queue_high_usage_${sdf.format(date)}.csv"))
    val attachedFileName = attachmentPath + s"queue_high_usage_${sdf.format(date)}.csv"
    // This is the third of the run's six accumulator fields, between the row count and the three
    // NA fields that apply adds after this call.
    acc.add(attachedFileName + "|")
    // This returns the renamed file, so the reader loads only this run's CSV.
    return new Path(attachedFileName)
  }

  /**
    * Append the alert entry in the oozie hive table
    *
    * @param attachmentFilePath
    */
  def appendAlertEntryInOozieAlertMgmtTablePath(attachmentFilePath: Path) = {
    // Column names come from the CSV header and types from inference, so the flag comparisons
    // below work on what was written to the file.
    val alertedDataDF = spark.read.format(ApplicationConstants.CSV_FORMAT).option(ApplicationConstants.HEADER, ApplicationConstants.HEADER_VALUE).option(INFERSCHEMA, INFERSCHEMA_VALUE).load(attachmentFilePath.toString)
    logger.info(s"${FORMATTER}Making an entry in oozie alert management table")
    val oozieAlertedDataDFAdd =
      // Builds two bracketed lists from the six threshold flags: ALERT_ENTITY gets a label, and
      // ALERT_ENTITY_VALUE gets ",value " for each flag equal to TH_FLAG_VAL; a comma right after
      // "[" is then removed. With two flags set and values 10 and 20, the values column goes from
      // "[,10 ,20 ]" to "[10 ,20 ]". A null flag counts as unset, but a set flag with a null value
      // makes concat, and so the whole list, null.
      alertedDataDF.withColumn(ALERT_DUMMY, concat(lit("["),
        when(col(TH_FLAG_ALLOCATED_CONTAINERS) === TH_FLAG_VAL, lit(ALLOCATED_CONTAINERS)).otherwise(lit("")),
        when(col(TH_FLAG_ALLOCATED_VCORES) === TH_FLAG_VAL, lit(ALLOCATED_VCORES_CM_QUEUE)).otherwise(lit("")),
        when(col(TH_FLAG_ALLOCATED_MEMORY) === TH_FLAG_VAL, lit(ALLOCATED_MEMORY)).otherwise(lit("")),
        when(col(TH_FLAG_PENDING_CONTAINER) === TH_FLAG_VAL, lit(PENDING_CONTAINERS)).otherwise(lit("")),
        when(col(TH_FLAG_PENDING_VCORES) === TH_FLAG_VAL, lit(PENDING_VCORES)).otherwise(lit("")),
        when(col(TH_FLAG_PENDING_MEMORY) === TH_FLAG_VAL, lit(PENDING_MEMORY)).otherwise(lit("")),
        lit("]"))

      )
        .withColumn(ALERT_ENTITY, regexp_replace(col(ALERT_DUMMY), "\\[,", "["))
        .drop(col(ALERT_DUMMY))
        .withColumn(ALERT_DUMMY_VALUE, concat(lit("["),
          when(col(TH_FLAG_ALLOCATED_CONTAINERS) === TH_FLAG_VAL, concat(lit(","), col(ALLOCATED_CONTAINERS_VAL), lit(" "))).otherwise(lit("")),
          when(col(TH_FLAG_ALLOCATED_VCORES) === TH_FLAG_VAL, concat(lit(","), col(AlertConstants.ALLOCATED_VCORES_COL), lit(" "))).otherwise(lit("")),
          when(col(TH_FLAG_ALLOCATED_MEMORY) === TH_FLAG_VAL, concat(lit(","), col(ALLOCATED_MEMORY_COL), lit(" "))).otherwise(lit("")),
          when(col(TH_FLAG_PENDING_CONTAINER) === TH_FLAG_VAL, concat(lit(","), col(AlertConstants.PENDING_CONTAINERS_COL), lit(" "))).otherwise(lit("")),
          when(col(TH_FLAG_PENDING_VCORES) === TH_FLAG_VAL, concat(lit(","), col(AlertConstants.PENDING_VCORES_COL), lit(" "))).otherwise(lit("")),
          when(col(TH_FLAG_PENDING_MEMORY) === TH_FLAG_VAL, concat(lit(","), col(PENDING_MEMORY_COL), lit(" "))).otherwise(lit("")),
          lit("]"))

        )
        .withColumn(ALERT_ENTITY_VALUE, regexp_replace(col(ALERT_DUMMY_VALUE), "\\[,", "["))
        .drop(col(ALERT_DUMMY_VALUE))
        .withColumn(CAD_USER, lit("N/A"))
        .withColumn(ID, lit("N/A"))
        .withColumn(ALERTED_TIMESTAMP, current_timestamp())
        .withColumn(ALERT_TYPE, lit(alertName))
    // apply later filters the log on ALERT_TYPE and takes the max of ALERTED_TIMESTAMP, so both
    // columns must stay in this layout.
    val columns = Seq(QUEUE_NAME, CAD_USER, ID, ALERT_TYPE, ALERT_ENTITY, ALERT_ENTITY_VALUE, ALERTED_TIMESTAMP)
    val colNames = columns.map(name => col(name))
    // current_timestamp is fixed for the whole query, so rows that agree on queue and both lists
    // collapse into one.
    val oozieAlertedDataDF = oozieAlertedDataDFAdd.select(colNames: _*).distinct()
    FileUtils.writeDataframeToFile(oozieAlertedDataDF, oozieHiveTablePath, ApplicationConstants.PARQUET_FORMAT, ApplicationConstants.PREFERRED_MODE, ApplicationConstants.PREFERRED_COALESCE_FACTOR)

  }

  /**
    * Runs the alert.
    * Typically, it produces alert entries by comparing enriched data against threshold values.
    * Generates alert csv's and place in a directory.
    */
  def apply() = {
    // A bad entry ends the run with the InvalidApplicationArgumentException thrown by the
    // validation.
    if (validateAlertEntry(alertEntry)) {
      logger.info(s"${FORMATTER}First call in apply")
      var query: String = ""
      // With no files in the table path this counts as a first run. The part of the query without
      // the timestamp filter is used, and the attachment and table entry are written only when
      // rows come back.
      if (fs.getContentSummary(new Path(oozieHiveTablePath)).getFileCount() == 0) {
        logger.info(s"${FORMATTER}INSIDE  if no files present in oozie path")
        // split treats SPLIT_AND_VAL as a regular expression; if the query splits into fewer
        // pieces than SPLIT_AND_INDEX needs, this throws ArrayIndexOutOfBoundsException.
        query = hiveQuery.split(SPLIT_AND_VAL)(SPLIT_AND_INDEX).trim
        logger.info(s"${FORMATTER}Forming the query" + " " + query)
        val alertRecords = getAlertEntriesFromEnriched(query)
        // Both outcomes add six fields: the header, then either "No Alert for now" and four NA, or
        // the row count, the attachment path from generateAttachment and three NA.
        if (alertRecords.count() == 0) {
          acc.add(control_type + " " + alertName + "|")
          acc.add("No Alert for now|")
          acc.add("NA|")
          acc.add("NA|")
          acc.add("NA|")
          acc.add("NA|")
        } else {
          logger.info(s"${FORMATTER}Second call in apply")
          acc.add(control_type + " " + alertName + "|")
          // count() starts another Spark action on the same query as the check above.
          acc.add(alertRecords.count() + "|")
          val attachmentFilePath = generateAttachment(alertRecords)
          logger.info(s"${FORMATTER}Third call in apply")
          acc.add("NA|")
          acc.add("NA|")
          acc.add("NA|")
          appendAlertEntryInOozieAlertMgmtTablePath(attachmentFilePath)
        }
      }
      else if (fs.getContentSummary(new Path(oozieHiveTablePath)).getFileCount() > 0) {
        logger.info(s"${FORMATTER}INSIDE ELSE if  files present in oozie path")
        val readOozieParquetDf = spark.read.format(PARQUET_FORMAT).load(oozieHiveTablePath)
        // Matches the ALERT_TYPE equal to alertName. When no row matches, max
        // still gives one row holding null, and its text "[null]" is stripped to "null".
        val maxTimeStamp = readOozieParquetDf.filter(col(ALERT_TYPE) === alertName).agg(max(ALERTED_TIMESTAMP)).head().toString().replace("[", "").replace("]", "")
        // "null" comes from a log with no row for this alert; an empty string is also sent to the
        // cut-down query.
        maxTimeStamp match {
          case "null" | "" => {
            logger.info(s"${FORMATTER}INSIDE ELSE if files present in oozie path and alert entry is not there")
            query = hiveQuery.split(SPLIT_AND_VAL)(SPLIT_AND_INDEX).trim
            logger.info(s"${FORMATTER}Forming the query" + " " + query)
            val alertRecords = getAlertEntriesFromEnriched(query)
            if (alertRecords.count() != 0) {
              logger.info(s"${FORMATTER}Second call in apply")
              acc.add(control_type + " " + alertName + "|")
              acc.add(alertRecords.count() + "|")
              val attachmentFilePath = generateAttachment(alertRecords)
              logger.info(s"${FORMATTER}Third call in apply")
              acc.add("NA|")
              acc.add("NA|")
              acc.add("NA|")
              appendAlertEntryInOozieAlertMgmtTablePath(attachmentFilePath)
            }
            else {
              logger.info(s"${FORMATTER}No Recent data for alert $alertName")
              acc.add(control_type + " " + alertName + "|")
              acc.add("No Alert for now|")
              acc.add("NA|")
              acc.add("NA|")
              acc.add("NA|")
              acc.add("NA|")
            }
          }
          case _ => {
            logger.info(s"${FORMATTER}INSIDE ELSE if files present in oozie path and alert entry is there")
            // replaceAll treats the placeholder as a regular expression and the timestamp as
            // replacement text; the timestamp is the Row text of the max, of the form yyyy-mm-dd
            // hh:mm:ss.f.
            query = hiveQuery.replaceAll(ALERTED_TIMESTAMP_PLACEHOLDER, maxTimeStamp)
            logger.info(s"${FORMATTER}query formed $query")
            // This DataFrame is used only for its count; when rows exist, the same query is run
            // again through getAlertEntriesFromEnriched for the attachment.
            val df = HiveUtils.getQueryOutput(query)
            logger.info(s"${FORMATTER}check df count ${df.count()}")
            if (df.count() > 0) {
              val alertRecords = getAlertEntriesFromEnriched(query)
              logger.info(s"${FORMATTER}Second call in apply")
              acc.add(control_type + " " + alertName + "|")
              acc.add(alertRecords.count() + "|")
              val attachmentFilePath = generateAttachment(alertRecords)
              logger.info(s"${FORMATTER}Third call in apply")
              acc.add("NA|")
              acc.add("NA|")
              acc.add("NA|")
              appendAlertEntryInOozieAlertMgmtTablePath(attachmentFilePath)
            }
            else if (df.count() == 0) {
              logger.info(s"${FORMATTER}INSIDE If  alerttype is present and no alertedtimestamp greater than enriched dataframe present")
              logger.info(s"${FORMATTER}No Recent data for alert $alertName")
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

    }
    else {
      throw new InvalidConfigEntryException(s"Missing values in alert config file for feed $alertName.")
    }
  }
}
