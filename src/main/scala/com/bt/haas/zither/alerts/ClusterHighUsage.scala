package com.bt.haas.zither.alerts

import com.bt.haas.zither.components.Alert
import com.bt.haas.zither.config.ApplicationConfig._
import com.bt.haas.zither.constants.{AlertConstants => AC, ApplicationConstants => APPCONST}
import com.bt.haas.zither.exceptions.{InvalidApplicationArgumentException, InvalidConfigEntryException}
import com.bt.haas.zither.utils.{FileUtils, HiveUtils}
import java.text.SimpleDateFormat
import java.util.Date

import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

/**
 * Each of these three fields calls get on an Option, so a missing key throws
 * NoSuchElementException while the object is being built, before validateAlertEntry can run.
 */
class ClusterHighUsage(
    alertName: String,
    alertEntry: Map[String, String]
) extends Alert {

  // get the hive query from the parsed alert entry map object
  var hiveQuery: String = alertEntry.get(AC.HIVE_QUERY).get

  // get the file attachment path from the parsed alert entry map object
  var attachmentPath: String = alertEntry.get(AC.ATTACHMENT_PATH).get

  // get the oozie alert management table path from the parsed alert entry map object
  var oozieHiveTablePath: String = alertEntry.get(AC.OOZIE_HIVE_TABLE_PATH).get

  /**
    * Vaildates the values of an entry for an alert definition
    *
    * @param entry : A Map of values pertaining to a feed entry
    * @throws InvalidApplicationArgumentException : Exception thrown if the argument value==" " or empty or null
    */
  def validateAlertEntry(entry: Map[String, String]): Boolean = {
    logger.info(APPCONST.FORMATTER + "validating the Feed entry...")
    var flag = true

    // Only a value that is exactly one space is rejected; an empty string or several spaces pass.
    // The method returns true or throws, never false.
    if (entry.values.exists(_ == " ")) {
      flag = false
      throw new InvalidApplicationArgumentException(
        s"Application argument value $entry is empty with space."
      )
    }
    if (entry.isEmpty) {
      flag = false
      throw new InvalidApplicationArgumentException(
        s"Application argument value $entry is empty."
      )
    }
    if (entry.values.exists(_ == null)) {
      flag = false
      throw new InvalidApplicationArgumentException(
        s"Application argument value $entry is null."
      )
    }
    flag = true
    flag
  }

  /**
    * Executes the query output to filter out new feed definitions
    *
    * @param query : Query of split "and" for clusters high usage on which filter will apply
    * @return : Dataframe with filtered columns on which alert will be applied
    */
  def getAlertEntriesFromEnriched(query: String): DataFrame = {

    HiveUtils.getQueryOutput(query)

  }

  /**
    * Creates a file from a Dataframe
    *
    * @param queryOutputDf : Dataframe on which alert might apply
    */
  def generateAttachment(queryOutputDf: DataFrame): Path = {

    logger.info(APPCONST.FORMATTER + s"INSIDE generateAttachment $attachmentPath")

    // The date is taken once so the renamed file and the accumulator entry carry the same
    // yyyyMMdd-HHmmss name, which has one-second resolution.
    val date = new Date()
    val sdf = new SimpleDateFormat("yyyyMMdd-HHmmss")

    FileUtils.writeDataframeToFile(
      queryOutputDf,
      attachmentPath,
      APPCONST.CSV_FORMAT,
      APPCONST.PREFERRED_MODE,
      APPCONST.PREFERRED_COALESCE_FACTOR
    )

    val fs = FileSystem.get(spark.sparkContext.hadoopConfiguration)
    val fileName =
      // This takes the first file that matches the part-file glob, and it throws if none matches.
      // attachmentPath is joined without a separator, so it must end with one.
      fs.globStatus(new Path(attachmentPath + AC.PARTFILE))(0).getPath.getName
    fs.rename(
      new Path(attachmentPath + fileName),
      new Path(attachmentPath + s"cluster_high_usage_${sdf.format(date)}.csv")
    )
    val attachedFileName = attachmentPath + s"cluster_high_usage_${sdf.format(date)}.csv"
    acc.add(attachedFileName + "|")
    // The renamed file is returned, and the caller loads only this run's CSV.
    new Path(attachedFileName)

  }

  /**
    * Takes the attachment path and appends an entry to the oozie alert management table
    *
    * @param attachmentFilePath : Path where file is attached
    */
  def appendAlertEntryInOozieAlertMgmtTablePath(
      attachmentFilePath: Path
  ): Unit = {

    val alertedDataDF = spark.read
      .format(APPCONST.CSV_FORMAT)
      .option(APPCONST.HEADER, APPCONST.HEADER_VALUE)
      .option(APPCONST.INFERSCHEMA, APPCONST.INFERSCHEMA_VALUE)
      .load(attachmentFilePath.toString)

    logger.info(
      APPCONST.FORMATTER + s"Making an entry in oozie alert management table"
    )

    // The three flags build a bracketed list. For example, with the vcores and failed-apps flags
    // set to values 95 and 3, the value column becomes "[,95 ,3 ]", and the regexp_replace below
    // turns it into "[95 ,3 ]". With no flag set, the result is "[]". A null value column in a
    // flagged row makes that concat null.
    val oozieAlertedDataDFAdd = alertedDataDF
      .withColumn(
        AC.ALERT_DUMMY,
        concat(
          lit("["),
          when(
            col(AC.TH_FLAG_ALLOCATED_VCORES) === AC.TH_FLAG_VAL,
            lit(AC.ALLOCATED_VCORES)
          ).otherwise(lit("")),
          when(
            col(AC.TH_FLAG_PENDING_CONTAINER) === AC.TH_FLAG_VAL,
            lit(AC.CONTAINERS_PENDING)
          ).otherwise(lit("")),
          when(
            col(AC.TH_FLAG_APPS_FAILED) === AC.TH_FLAG_VAL,
            lit(AC.APPS_FAILED)
          ).otherwise(lit("")),
          lit("]")
        )
      )
      .withColumn(
        AC.ALERT_ENTITY,
        regexp_replace(col(AC.ALERT_DUMMY), "\\[,", "[")
      )
      .drop(col(AC.ALERT_DUMMY))
      .withColumn(
        AC.ALERT_DUMMY_VALUE,
        concat(
          lit("["),
          when(
            col(AC.TH_FLAG_ALLOCATED_VCORES) === AC.TH_FLAG_VAL,
            concat(lit(","), col(AC.ALLOCATED_VCORES_COL), lit(" "))
          ).otherwise(lit("")),
          when(
            col(AC.TH_FLAG_PENDING_CONTAINER) === AC.TH_FLAG_VAL,
            concat(lit(","), col(AC.CONTAINERS_PENDING_COL), lit(" "))
          ).otherwise(lit("")),
          when(
            col(AC.TH_FLAG_APPS_FAILED) === AC.TH_FLAG_VAL,
            concat(lit(","), col(AC.APPS_FAILED_COL), lit(" "))
          ).otherwise(lit("")),
          lit("]")
        )
      )
      .withColumn(
        AC.ALERT_ENTITY_VALUE,
        regexp_replace(col(AC.ALERT_DUMMY_VALUE), "\\[,", "[")
      )
      .drop(col(AC.ALERT_DUMMY_VALUE))
      .withColumn(AC.CAD_USER, lit("N/A"))
      .withColumn(AC.QUEUE_NAME, lit("N/A"))
      .withColumn(AC.ID, lit("N/A"))
      .withColumn(AC.ALERTED_TIMESTAMP, current_timestamp())
      .withColumn(AC.ALERT_TYPE, lit(alertName))

    val columns = Seq(
      AC.QUEUE_NAME,
      AC.CAD_USER,
      AC.ID,
      AC.ALERT_TYPE,
      AC.ALERT_ENTITY,
      AC.ALERT_ENTITY_VALUE,
      AC.ALERTED_TIMESTAMP
    )
    // The select also drops every enriched column that is not in this list before the parquet
    // append.
    val colNames = columns.map(name => col(name))

    //re-arranging the columns of the final dataframe 'oozieAlertedDataDF'
    //This final dataframe is going to be appended in the oozie alert management table

    val oozieAlertedDataDF = oozieAlertedDataDFAdd.select(colNames: _*)

    FileUtils.writeDataframeToFile(
      oozieAlertedDataDF,
      oozieHiveTablePath,
      APPCONST.PARQUET_FORMAT,
      APPCONST.PREFERRED_MODE,
      APPCONST.PREFERRED_COALESCE_FACTOR
    )
  }

  /**
    * Applies an alert definition to Hive/HDFS file
    */
  def apply(): Unit = {

    if (validateAlertEntry(alertEntry)) {
      logger.info(APPCONST.FORMATTER + "First call in apply")
      var query = ""

      if (fs
            .getContentSummary(new Path(oozieHiveTablePath))
            .getFileCount == 0) {
        logger.info(
          APPCONST.FORMATTER + s"INSIDE  if no files present in oozie path"
        )

        // String.split treats SPLIT_AND_VAL as a regex. The kept fragment is run with no
        // alerted-timestamp condition, because there is no history to compare against.
        query = hiveQuery
          .split(AC.SPLIT_AND_VAL)(AC.SPLIT_AND_INDEX)
          .trim // spliting the query based on AND clause
        logger.info(APPCONST.FORMATTER + s"Forming the query $query")

        val alertRecords = getAlertEntriesFromEnriched(query)
        if (alertRecords.count() == 0) {
          acc.add(control_type + " " + alertName + "|")
          acc.add("No Alert for now|")
          acc.add("NA|")
          acc.add("NA|")
          acc.add("NA|")
          acc.add("NA|")
        } else {
          logger.info(APPCONST.FORMATTER + "Second call in apply")
          // Each branch adds exactly six pipe-terminated fields in this order: type and name, count,
          // file name, then three "NA". Alerts with no data add name, "No Alert for now" and four
          // "NA", so the fields stay aligned.
          acc.add(control_type + " " + alertName + "|")
          acc.add(alertRecords.count().toString + "|")
          val attachmentFilePath = generateAttachment(alertRecords)
          logger.info(APPCONST.FORMATTER + "Third call in apply")
          acc.add("NA|")
          acc.add("NA|")
          acc.add("NA|")
          appendAlertEntryInOozieAlertMgmtTablePath(attachmentFilePath)
        }

      } else if (fs
                   .getContentSummary(new Path(oozieHiveTablePath))
                   .getFileCount > 0) {
        logger.info(
          APPCONST.FORMATTER + s"INSIDE ELSE if  files present in oozie path"
        )

        val readOozieParquetDf =
          spark.read.format(APPCONST.PARQUET_FORMAT).load(oozieHiveTablePath)

        // When no row matches this alert, max returns null and the Row prints as "[null]", so the
        // string is "null". The alert type must equal alertName.
        val maxTimeStamp =
          readOozieParquetDf.filter(col(AC.ALERT_TYPE) === alertName)
            .agg(max(AC.ALERTED_TIMESTAMP))
            .head()
            .toString()
            .replace("[", "")
            .replace("]", "")

        if (maxTimeStamp != "null" && maxTimeStamp != "") {
          if (maxTimeStamp != "null" || maxTimeStamp != "") {

            logger.info(
              APPCONST.FORMATTER + s"INSIDE ELSE if files present in oozie path and alert entry is there"
            )
            // replaceAll treats the placeholder as a regex. Only rows newer than the last alert
            // for this name are selected.
            query = hiveQuery
              .replaceAll(AC.ALERTED_TIMESTAMP_PLACEHOLDER, maxTimeStamp)

            logger.info(APPCONST.FORMATTER + s"query formed $query")

            val df = HiveUtils.getQueryOutput(query)
            logger.info(APPCONST.FORMATTER + s"check df count ${df.count()}")

            // No table entry is written here, so the stored maximum timestamp stays unchanged for
            // the next run.
            if (df.count() > 0) {
              val alertRecords = getAlertEntriesFromEnriched(query)
              logger.info(APPCONST.FORMATTER + "Second call in apply")
              acc.add(control_type + " " + alertName + "|")
              acc.add(alertRecords.count().toString + "|")
              val attachmentFilePath = generateAttachment(alertRecords)
              logger.info(APPCONST.FORMATTER + "Third call in apply")
              acc.add("NA|")
              acc.add("NA|")
              acc.add("NA|")
              appendAlertEntryInOozieAlertMgmtTablePath(attachmentFilePath)
            } else if (df.count() == 0) {

              logger.info(
                APPCONST.FORMATTER + s"INSIDE If  alerttype is present and no alertedtimestamp greater than enriched dataframe present"
              )
              logger.info(APPCONST.FORMATTER + s"No Recent data for alert $alertName")
              acc.add(control_type + " " + alertName + "|")
              acc.add("No Alert for now|")
              acc.add("NA|")
              acc.add("NA|")
              acc.add("NA|")
              acc.add("NA|")
            }

          }
        } else {

          logger.info(
            APPCONST.FORMATTER + s"INSIDE ELSE if files present in oozie path and alert entry is not there"
          )

          // History exists but not for this alert, so the query is handled as on a first run. An
          // empty result only reports "No Alert for now".
          query = hiveQuery
            .split(AC.SPLIT_AND_VAL)(AC.SPLIT_AND_INDEX)
            .trim // spliting the query based on AND clause
          logger.info(APPCONST.FORMATTER + s"Forming the query $query")

          val alertRecords = getAlertEntriesFromEnriched(query)
          if (alertRecords.count() == 0) {
            logger.info(APPCONST.FORMATTER + s"No Recent data for alert $alertName")
            acc.add(control_type + " " + alertName + "|")
            acc.add("No Alert for now|")
            acc.add("NA|")
            acc.add("NA|")
            acc.add("NA|")
            acc.add("NA|")
          } else {
            logger.info(APPCONST.FORMATTER + "Second call in apply")
            acc.add(control_type + " " + alertName + "|")
            acc.add(alertRecords.count().toString + "|")
            val attachmentFilePath = generateAttachment(alertRecords)
            logger.info(APPCONST.FORMATTER + "Third call in apply")
            acc.add("NA|")
            acc.add("NA|")
            acc.add("NA|")
            appendAlertEntryInOozieAlertMgmtTablePath(attachmentFilePath)
          }
        }
      }

    } else {
      throw new InvalidConfigEntryException(
        s"Missing values in alert config file for feed $alertName."
      )
    }
  }

}
