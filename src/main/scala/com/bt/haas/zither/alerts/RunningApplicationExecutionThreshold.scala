/*
 * Raises an alert for applications whose execution time crosses a threshold. It runs a configured
 * Hive query, writes the matches to a timestamped CSV attachment, and appends them as Parquet rows
 * to an alert-management path. apply drives everything: it validates the entry, then chooses the
 * query from the state of that path. It uses the split fragment of hiveQuery when the path holds
 * no files or no earlier row for this alert name, and otherwise hiveQuery with its timestamp
 * placeholder set to the latest recorded alert time. Matches flow through generateAttachment,
 * whose returned CSV path appendAlertEntryInOozieAlertMgmtTablePath reads back, and every
 * completed outcome pushes six pipe-terminated values into acc as one report record.
 */
package com.bt.haas.zither.alerts

import java.text.SimpleDateFormat
import java.util.Date

import com.bt.haas.zither.components.Alert
import com.bt.haas.zither.config.ApplicationConfig._
import com.bt.haas.zither.constants.AlertConstants.{
  CSV_FORMAT => _,
  HEADER => _,
  HEADER_VALUE => _,
  _
}
import com.bt.haas.zither.constants.ApplicationConstants._
import com.bt.haas.zither.exceptions.{
  InvalidApplicationArgumentException,
  InvalidConfigEntryException
}
import com.bt.haas.zither.utils.{FileUtils, HiveUtils}
import org.apache.hadoop.fs.Path
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.StringType

import scala.collection.immutable.Map

/**
  * This class will scan application in running application and mark them as alerted when they cross threshold time.
  */
class RunningApplicationExecutionThreshold(alertName: String,
                                           alertEntry: Map[String, String])
    extends Alert {

  /**
   * Each of the three settings is read with Option.get at construction, so a missing key throws
   * NoSuchElementException before validateAlertEntry ever runs.
   */
  var hiveQuery: String = alertEntry.get(HIVE_QUERY).get
  var attachmentPath: String = alertEntry.get(ATTACHMENT_PATH).get
  var oozieHiveTablePath: String =
    alertEntry.get(OOZIE_HIVE_TABLE_PATH).get

  /**
    *This method ensures no invalid entry goes into feed.
    */
  def validateAlertEntry(entry: Map[String, String]): Boolean = {
    logger.info(FORMATTER + "validating the Feed entry...")
    var flag = true
    // Returns true or throws; it never yields false. Only a value equal to exactly one space is
    // rejected here, so two spaces or a tab pass. An empty map passes this first check because
    // exists over no values is false, and is caught by the next check.
    if (entry.values.exists(x => x == " ")) {
      flag = false
      throw new InvalidApplicationArgumentException(
        "Application argument value " + entry + " is empty with space.")
    }
    if (entry.isEmpty) {
      flag = false
      throw new InvalidApplicationArgumentException(
        "Application argument value " + entry + " is empty.")
    }
    if (entry.values.exists(x => x == null)) {
      flag = false
      throw new InvalidApplicationArgumentException(
        "Application argument value " + entry + " is null.")
    }
    flag = true
    flag
  }

  /**
    * This will return the output of the query(i.e. alerted entries)
    */
  def getAlertEntriesFromEnriched(query: String): DataFrame =
    // Delegates straight to HiveUtils; apply passes either the split fragment or the
    // placeholder-filled query.
    HiveUtils.getQueryOutput(query)

  /**
    * This function takes the dataframe containing the alerted application and write in input(Path).
    */
  def generateAttachment(queryOutputDf: DataFrame): Path = {
    logger.info(FORMATTER + s"INSIDE generateAttachment $attachmentPath")
    // The CSV lands in the attachmentPath directory under a part file name that is unknown until
    // listed, hence the glob below.
    FileUtils.writeDataframeToFile(queryOutputDf,
                                   attachmentPath,
                                   CSV_FORMAT,
                                   PREFERRED_MODE,
                                   PREFERRED_COALESCE_FACTOR)

    // One Date instance is formatted for both the rename target and attachedFileName, so the two
    // names always match, giving names of the form
    // running_application_execution_threshold_yyyyMMdd-HHmmss.csv.
    val date = new Date
    val sdf = new SimpleDateFormat("yyyyMMdd-HHmmss")
    val fs = org.apache.hadoop.fs.FileSystem.get(
      spark.sparkContext.hadoopConfiguration)
    // Takes the first part file matched under attachmentPath; with no match the index lookup
    // fails. Paths here are built by plain string concatenation, so attachmentPath must end with a
    // separator for the file to stay inside that directory.
    val fileName = fs.globStatus(new Path(attachmentPath + PARTFILE))(0).getPath.getName
    fs.rename(
      new Path(attachmentPath + fileName),
      new Path(
        attachmentPath + s"running_application_execution_threshold_${sdf.format(date)}.csv"))

    val attachedFileName =
      attachmentPath + s"running_application_execution_threshold_${sdf.format(date)}.csv"
    // The attachment name becomes the third pipe-terminated field of the record apply is building,
    // between the record count and the three NA fields.
    acc.add(attachedFileName + """|""")
    // This returns the renamed file, and the reader later loads only this run's CSV.
    new Path(attachedFileName)
  }

  /**
    * This method writes the alerted app to oozieHiveTable
    */
  def appendAlertEntryInOozieAlertMgmtTablePath(
      attachmentFilePath: Path): Unit = {
    // Reads back the just-written CSV with header and schema inference, so the query's output must
    // include the QUEUE_NAME, CAD_USER, APP_ID and EXECUTION_TIME_MINUTES columns used below.
    val alertedDataDF = spark.read
      .format(CSV_FORMAT)
      .option(HEADER, HEADER_VALUE)
      .option(INFERSCHEMA, INFERSCHEMA_VALUE)
      .load(attachmentFilePath.toString)
    logger.info(FORMATTER + s"Making an entry in oozie alert management table")
    // ALERT_ENTITY holds the column name constant itself as a literal, while ALERT_ENTITY_VALUE
    // holds that column's value as a string. ALERTED_TIMESTAMP is the time of this write, which
    // later runs read back as their cut-off.
    val oozieAlertedDataDFAdd = alertedDataDF
      .withColumn(ALERT_TYPE,
                  lit(alertName))
      .withColumn(ALERT_ENTITY, lit(EXECUTION_TIME_MINUTES))
      .withColumn(ALERT_ENTITY_VALUE,
                  col(EXECUTION_TIME_MINUTES).cast(StringType))
      .withColumn(ALERTED_TIMESTAMP, current_timestamp())
      .withColumn(ID, col(APP_ID))

    // Fixes the seven columns, and their order, written to the Parquet path that apply later
    // filters by ALERT_TYPE and aggregates on ALERTED_TIMESTAMP.
    val columns = Seq(QUEUE_NAME,
                      CAD_USER,
                      ID,
                      ALERT_TYPE,
                      ALERT_ENTITY,
                      ALERT_ENTITY_VALUE,
                      ALERTED_TIMESTAMP)
    val colNames = columns.map(name => col(name))
    val oozieAlertedDataDF = oozieAlertedDataDFAdd.select(colNames: _*)

    FileUtils.writeDataframeToFile(oozieAlertedDataDF,
                                   oozieHiveTablePath,
                                   PARQUET_FORMAT,
                                   PREFERRED_MODE,
                                   PREFERRED_COALESCE_FACTOR)

  }

  /**
    * This method acts as the entry point for the alert.
    */
  def apply(): Unit =
    if (validateAlertEntry(alertEntry)) {
      logger.info(FORMATTER + "First call in apply")
      var query = ""
      // A path with no files means no alert has been recorded yet, so there is no timestamp to
      // substitute.
      if (fs.getContentSummary(new Path(oozieHiveTablePath)).getFileCount == 0) {
        logger.info(FORMATTER + s"INSIDE  if no files present in oozie path")

        // Uses the SPLIT_AND_INDEX element of hiveQuery split on SPLIT_AND_VAL, trimmed, instead
        // of filling the placeholder.
        query = hiveQuery
          .split(SPLIT_AND_VAL)(SPLIT_AND_INDEX)
          .trim // For splitting where clause of query
        logger.info(FORMATTER + s"Forming the query $query")
        val alertRecords = getAlertEntriesFromEnriched(query)
        // Each count() call runs the query as a separate Spark job, here and again when the count
        // is recorded.
        if (alertRecords.count() == 0) {
          // Even with no matches the record gets six fields: the name, the no-alert message and
          // four NA values.
          acc.add(control_type + " " + alertName + """|""")
          acc.add("No Alert for now" + """|""")
          acc.add("NA" + """|""")
          acc.add("NA" + """|""")
          acc.add("NA" + """|""")
          acc.add("NA" + """|""")
        } else {

          logger.info(FORMATTER + "Second call in apply")
          acc.add(control_type + " " + alertName + """|""") //Alert Name
          acc.add(alertRecords.count.toString + """|""") //Number of Alerted records
          val attachmentFilePath = generateAttachment(alertRecords)
          logger.info(FORMATTER + "Third call in apply")
          acc.add("NA" + """|""") //Alert Frequency
          acc.add("NA" + """|""") //Threshold Limit
          acc.add("NA" + """|""") //Enrich date

          appendAlertEntryInOozieAlertMgmtTablePath(attachmentFilePath)
        }
      } else if (fs
                   .getContentSummary(new Path(oozieHiveTablePath))
                   .getFileCount > 0) {
        logger.info(
          FORMATTER + s"INSIDE ELSE if  files present in oozie path")
        val readOozieParquetDf = spark.read
          .format(PARQUET_FORMAT)
          .load(oozieHiveTablePath)
        // The aggregate over the filtered frame yields one row, and Row.toString wraps it in
        // brackets that are then stripped. A row [t] becomes t, and an alert name with no rows
        // gives [null], which becomes the string null.
        val maxTimeStamp = readOozieParquetDf
          .filter(col(ALERT_TYPE) === alertName)
          .agg(max(ALERTED_TIMESTAMP))
          .head()
          .toString()
          .replace("[", "")
          .replace("]", "")
        // A real timestamp means this alert has fired before, so only data after that time is
        // wanted, via the placeholder.
        if (maxTimeStamp != "null" && maxTimeStamp != "") {
          if (maxTimeStamp == "null" && maxTimeStamp == "") return
          logger.info(
            FORMATTER + s"INSIDE ELSE if files present in oozie path and alert entry is there")
          // replaceAll treats ALERTED_TIMESTAMP_PLACEHOLDER as a regular expression and
          // maxTimeStamp as a replacement string, and replaces every occurrence.
          query = hiveQuery.replaceAll(ALERTED_TIMESTAMP_PLACEHOLDER,
                                       maxTimeStamp)
          logger.info(FORMATTER + s"query formed $query")
          // df only decides the branch; when there are matches, getAlertEntriesFromEnriched runs
          // the same query again for the count and attachment.
          val df = HiveUtils.getQueryOutput(query)
          logger.info(FORMATTER + s"check df count ${df.count()}")
          if (df.count > 0) {
            val alertRecords = getAlertEntriesFromEnriched(query)
            logger.info(FORMATTER + "Second call in apply")
            acc.add(control_type + " " + alertName + """|""") //Alert Name
            acc.add(alertRecords.count.toString + """|""") //Number of Alerted records
            val attachmentFilePath = generateAttachment(alertRecords)
            logger.info(FORMATTER + "Third call in apply")
            acc.add("NA" + """|""") //Alert Frequency
            acc.add("NA" + """|""") //Threshold Limit
            acc.add("NA" + """|""") //Enrich date
            appendAlertEntryInOozieAlertMgmtTablePath(attachmentFilePath)
          } else if (df.count == 0) {
            logger.info(
              FORMATTER + s"INSIDE If  alerttype is present and no alertedtimestamp greater than enriched dataframe present")
            logger.info(FORMATTER + s"No Recent data for alert $alertName")
            acc.add(control_type + " " + alertName + """|""") //Alert Name
            acc.add("No Alert for now" + """|""") //Number of Alerted records
            acc.add("NA" + """|""") //Alert Frequency
            acc.add("NA" + """|""") //Threshold Limit
            acc.add("NA" + """|""") //Enrich date
            acc.add("NA" + """|""") //Email

          }

        } else {
          // Other alerts have written files but none under this alert name, so this case is
          // handled like a first run, with the split fragment.
          logger.info(
            FORMATTER + s"INSIDE ELSE if files present in oozie path and alert entry is not there")
          query = hiveQuery
            .split(SPLIT_AND_VAL)(SPLIT_AND_INDEX)
            .trim // For splitting where clause of query
          logger.info(FORMATTER + s"Forming the query $query")
          val alertRecords = getAlertEntriesFromEnriched(query)
          //Checking for the data recently fetched
          if (alertRecords.count() > 0) {

            logger.info(FORMATTER + "Second call in apply")
            acc.add(control_type + " " + alertName + """|""") //Alert Name
            acc.add(alertRecords.count.toString + """|""") //Number of Alerted records
            val attachmentFilePath = generateAttachment(alertRecords)
            logger.info(FORMATTER + "Third call in apply")
            acc.add("NA" + """|""") //Alert Frequency
            acc.add("NA" + """|""") //Threshold Limit
            acc.add("NA" + """|""") //Enrich date

            appendAlertEntryInOozieAlertMgmtTablePath(attachmentFilePath)
          } else {
            logger.info(FORMATTER + s"No Recent data for alert $alertName")
            acc.add(control_type + " " + alertName + """|""") //Alert Name
            acc.add("No Alert for now" + """|""") //Number of Alerted records
            acc.add("NA" + """|""") //Alert Frequency
            acc.add("NA" + """|""") //Threshold Limit
            acc.add("NA" + """|""") //Enrich date
            acc.add("NA" + """|""") //Email
          }

        }
      }

    } else {
      throw new InvalidConfigEntryException(
        "Missing values in alert config file for feed " + alertName + ".")
    }

}
