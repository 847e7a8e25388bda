/*
 * Runs an alert query through HiveUtils, writes any matching rows as a timestamped CSV attachment,
 * and appends one record per alerted row, as Parquet, to an alert-history path that later runs
 * read back. apply drives the flow: it validates the config map, checks whether the history path
 * holds files and whether any of them carry this alertName, and then picks either the full query
 * with its timestamp placeholder filled in or a trimmed slice of it. generateAttachment must run
 * before appendAlertEntryInOozieAlertMgmtTablePath, which rereads the CSV path it returns. Each
 * outcome adds six pipe-terminated fields to the shared ApplicationConfig.acc accumulator.
 */
package com.bt.haas.zither.alerts

import java.text.SimpleDateFormat
import java.util.Date

import com.bt.haas.zither.components.Alert
import com.bt.haas.zither.config.ApplicationConfig
import com.bt.haas.zither.constants.{AlertConstants, ApplicationConstants}
import com.bt.haas.zither.exceptions.{InvalidApplicationArgumentException, InvalidConfigEntryException}
import com.bt.haas.zither.utils.{FileUtils, HiveUtils}
import org.apache.hadoop.fs.Path
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

class ImpalaExecutionThreshold(alertName: String, alertEntry: Map[String, String]) extends Alert {

  /**
   * The three fields are read with Option.get, so a missing key throws NoSuchElementException
   * while the object is built, before validateAlertEntry ever runs.
   */
  var hiveQuery: String = alertEntry.get(AlertConstants.HIVE_QUERY).get
  /**
   * Rename targets are built by plain string concatenation with a bare file name, so this value
   * needs a trailing path separator for the renamed file to land inside the directory.
   */
  var attachmentPath: String = alertEntry.get(AlertConstants.ATTACHMENT_PATH).get
  /**
   * Serves both as the directory whose file count picks the query branch in apply and as the
   * Parquet target of appendAlertEntryInOozieAlertMgmtTablePath.
   */
  var oozieHiveTablePath: String = alertEntry.get(AlertConstants.OOZIE_HIVE_TABLE_PATH).get

   // Returns true or throws InvalidApplicationArgumentException. The checks run in order: a value
   // equal to exactly one space, then an empty map, then a null value. For example, Map("q" -> "
   // ") fails on the first check.
   def validateAlertEntry(entry: Map[String, String]): Boolean = {
    ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}validating the Feed entry...")
    var flag: Boolean = true
    if (entry.values.exists(v => v == " ")) {
      flag = false
      throw new InvalidApplicationArgumentException(s"Application argument value $entry is empty with space.")
    }
     else if (entry.isEmpty) {
      flag = false
      throw new InvalidApplicationArgumentException(s"Application argument value $entry is empty.")
    }
    else if (entry.values.exists(v => v == null)) {
      flag = false
      throw new InvalidApplicationArgumentException(s"Application argument value $entry is null.")
    }
    else
      flag = true
    flag
  }

   // apply calls this for both the first-run query slice and the timestamp-filled query.
   def getAlertEntriesFromEnriched(query: String): DataFrame = {
     HiveUtils.getQueryOutput(query)
   }

   def generateAttachment(queryOutputDf: DataFrame): Path = {
     ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}INSIDE generateAttachment ${attachmentPath}")
     // The Date is taken once, so the rename target, the accumulator entry and the returned Path
     // share one name, impala_execution_threshold_ followed by the yyyyMMdd-HHmmss pattern filled
     // at call time, then .csv.
     val date = new Date()
     val sdf: SimpleDateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss")
     // The rename below assumes that the part file it globs for is the output of this write.
     FileUtils.writeDataframeToFile(queryOutputDf, attachmentPath, ApplicationConstants.CSV_FORMAT, ApplicationConstants.PREFERRED_MODE, ApplicationConstants.PREFERRED_COALESCE_FACTOR)
       val fs = org.apache.hadoop.fs.FileSystem.get(ApplicationConfig.spark.sparkContext.hadoopConfiguration)
       // Only the first match of attachmentPath + PARTFILE is renamed. If nothing matches, there
       // is nothing to index and the call fails.
       val fileName = fs.globStatus(new Path(attachmentPath + AlertConstants.PARTFILE))(0).getPath.getName
       fs.rename(new Path(attachmentPath + fileName), new Path(attachmentPath + s"impala_execution_threshold_${sdf.format(date)}.csv"))
     val attachedFileName = attachmentPath + s"impala_execution_threshold_${sdf.format(date)}.csv"
     // On the alert path this adds the attachment name as the third of the six fields apply
     // writes.
     ApplicationConfig.acc.add(attachedFileName + "|")
     // Returns the renamed file, so the caller reads only this run's CSV.
     new Path(attachedFileName)
   }

   def appendAlertEntryInOozieAlertMgmtTablePath(attachmentFilePath: Path): Unit = {
     // The CSV is read with a header and schema inference, so it must contain the QUERY_STATE,
     // DURATION_MINUTES, QUERY_ID and USER columns named in AlertConstants.
     val alertedDataDF = ApplicationConfig.spark.read.format(ApplicationConstants.CSV_FORMAT)
       .option(ApplicationConstants.HEADER, ApplicationConstants.HEADER_VALUE)
       .option(ApplicationConstants.INFERSCHEMA, ApplicationConstants.INFERSCHEMA_VALUE)
       .load(attachmentFilePath.toString)
     ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}Making an entry in oozie alert management table")
     // ALERT_ENTITY_VALUE joins state and duration, so state FINISHED with 45 minutes gives
     // "[FINISHED, 45]". Spark's concat yields null if either column is null. ALERTED_TIMESTAMP is
     // the write time, and apply's next run reads its maximum as the value for the query
     // placeholder.
     val oozieAlertedDataDFAdd = alertedDataDF.withColumn(AlertConstants.ALERT_TYPE, lit(alertName))
       .withColumn(AlertConstants.ALERT_ENTITY, lit(AlertConstants.QUERY_STATE_AND_DURATION))
       .withColumn(AlertConstants.ALERT_ENTITY_VALUE, concat(lit("["), col(AlertConstants.QUERY_STATE), lit(", "), col(AlertConstants.DURATION_MINUTES), lit("]")))
       .withColumn(AlertConstants.ALERTED_TIMESTAMP, current_timestamp())
       .withColumn(AlertConstants.ID, col(AlertConstants.QUERY_ID))
       .withColumn(AlertConstants.CAD_USER, col(AlertConstants.USER))
       .withColumn(AlertConstants.QUEUE_NAME, lit("N/A"))
     // The select fixes the seven history columns and their order and drops every other CSV
     // column.
     val columns = Seq(AlertConstants.QUEUE_NAME, AlertConstants.CAD_USER, AlertConstants.ID, AlertConstants.ALERT_TYPE, AlertConstants.ALERT_ENTITY, AlertConstants.ALERT_ENTITY_VALUE, AlertConstants.ALERTED_TIMESTAMP)
     val colNames = columns.map(name => col(name))
     val oozieAlertedDataDF = oozieAlertedDataDFAdd.select(colNames: _*)
     // apply's next run reads this path back as Parquet and filters it on ALERT_TYPE.
     FileUtils.writeDataframeToFile(oozieAlertedDataDF, oozieHiveTablePath, ApplicationConstants.PARQUET_FORMAT, ApplicationConstants.PREFERRED_MODE, ApplicationConstants.PREFERRED_COALESCE_FACTOR)
   }

  /**
   * Runs the alert query (from the last alerted timestamp when an earlier entry exists),
   * generates an attachment file if records are found, records the outcome in the accumulator
   * and appends the alerted entries to the oozie alert management table.
   */
   def apply(): Unit = {
    if (validateAlertEntry(alertEntry)) {
      ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}First call in apply")
      var query = ""
        // getContentSummary counts files under the whole path. Zero means there is no history for
        // any alert, so the query slice is used instead of the placeholder query.
        if (ApplicationConfig.fs.getContentSummary(new Path(oozieHiveTablePath)).getFileCount == 0) {
          ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}INSIDE  if no files present in oozie path")
          // split treats SPLIT_AND_VAL as a regex. The piece at SPLIT_AND_INDEX, trimmed, is what
          // runs. An index past the last piece throws.
          query = hiveQuery.split(AlertConstants.SPLIT_AND_VAL)(AlertConstants.SPLIT_AND_INDEX).trim
          ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}Forming the query ${query}")
          val alertRecords = getAlertEntriesFromEnriched(query)
          // Both branches push six fields: the control type with the alert name, then either "No
          // Alert for now" and four NA, or the row count, the attachment name and three NA. Each
          // count() call runs the query again.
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
            ApplicationConfig.acc.add(alertRecords.count.toString + "|")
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
          // Reads the history rows of every alert type, since the filter for this alert comes only
          // afterwards.
          val readOozieParquetDf = ApplicationConfig.spark.read.format(ApplicationConstants.PARQUET_FORMAT).load(oozieHiveTablePath)
          // Only rows whose alert type equals alertName count. Row.toString wraps the value in brackets, which
          // are stripped here; a null max becomes the text "null".
          val maxTimeStamp = readOozieParquetDf.filter(col(AlertConstants.ALERT_TYPE) === alertName).agg(max(AlertConstants.ALERTED_TIMESTAMP)).head.toString.replace("[", "").replace("]", "")
            if (maxTimeStamp != "null" && maxTimeStamp != "") {
              if (maxTimeStamp != "null" && maxTimeStamp != "") {
                ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}INSIDE ELSE if files present in oozie path and alert entry is there")
                // replaceAll treats the placeholder as a regex and the timestamp as a replacement
                // string, and fills every occurrence with the latest alerted time for this alert.
                query = hiveQuery.replaceAll(AlertConstants.ALERTED_TIMESTAMP_PLACEHOLDER, maxTimeStamp)
                ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}query formed ${query}")
                val df = HiveUtils.getQueryOutput(query)
                // df serves only to choose the branch. The alert branch below runs the same query
                // again through getAlertEntriesFromEnriched.
                ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}check df count ${df.count()}")
                 if (df.count > 0) {
                  val alertRecords = getAlertEntriesFromEnriched(query)
                  ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}Second call in apply")
                  ApplicationConfig.acc.add(ApplicationConfig.control_type + " " + alertName + "|")
                  ApplicationConfig.acc.add(alertRecords.count.toString + "|")

                  val attachmentFilePath = generateAttachment(alertRecords)

                  ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}Third call in apply")

                  ApplicationConfig.acc.add("NA|")
                  ApplicationConfig.acc.add("NA|")
                  ApplicationConfig.acc.add("NA|")
                  appendAlertEntryInOozieAlertMgmtTablePath(attachmentFilePath)
                }
                else if (df.count == 0) {
                  // No row is newer than the last alert, so only the six no-alert fields are
                  // pushed and nothing is written to either path.
                  ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}INSIDE If  alerttype is present and no alertedtimestamp greater than enriched dataframe present")
                  ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}No Recent data for alert $alertName")
                  ApplicationConfig.acc.add(ApplicationConfig.control_type + " " + alertName + "|")
                  ApplicationConfig.acc.add("No Alert for now|")
                  ApplicationConfig.acc.add("NA|")
                  ApplicationConfig.acc.add("NA|")
                  ApplicationConfig.acc.add("NA|")
                  ApplicationConfig.acc.add("NA|")
                }
              }
            }
            else {
              ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}INSIDE ELSE if files present in oozie path and alert entry is not there")
              // Files exist but none belong to this alert, so it behaves like a first run.
              query = hiveQuery.split(AlertConstants.SPLIT_AND_VAL)(AlertConstants.SPLIT_AND_INDEX).trim
              ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}Forming the query ${query}")

              // This follows the same trimmed-slice logic and six-field layouts as the branch for
              // an empty history path.
              val alertRecords = getAlertEntriesFromEnriched(query)
                  if (alertRecords.count == 0) {
                    ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}No Recent data for alert $alertName")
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
                    ApplicationConfig.acc.add(alertRecords.count.toString + "|")

                    val attachmentFilePath = generateAttachment(alertRecords)

                    ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}Third call in apply")

                    ApplicationConfig.acc.add("NA|")
                    ApplicationConfig.acc.add("NA|")
                    ApplicationConfig.acc.add("NA|")
                    appendAlertEntryInOozieAlertMgmtTablePath(attachmentFilePath)
                    }
              }
            }
          }
        else {
      throw new InvalidConfigEntryException(s"Missing values in alert config file for feed $alertName.")
    }
  }
}
