/*
 * Provides helpers for an alerting job. It parses delimited config rows into maps keyed by
 * AlertConstants, stores command-line paths in the shared AlertConfig object, and reads Hadoop
 * launched-map-task counters. setAlertConfigParams must run before jobListDf, because jobListDf
 * reads AlertConfig.keytab_file_path. jobListDf fetches the keytab with hadoop fs, runs kinit,
 * then asks a JobClient for all jobs and turns them into a DataFrame through the Spark session
 * held in ApplicationConfig. getNumMappers reads the same counter for a single job id.
 */
package com.bt.haas.zither.utils

import com.bt.haas.zither.config.{AlertConfig, ApplicationConfig}
import com.bt.haas.zither.constants.{AlertConstants, ApplicationConstants, FeedConstants}
import com.bt.haas.zither.exceptions.{ConfigEntryNotFoundException, ConfigFileNotFoundException}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.hadoop.mapred.{JobClient, JobID}
import org.apache.spark.sql.DataFrame

import scala.collection.mutable.MutableList


object AlertUtils {

  /**
    * This method is used to get contents of the alert.config file
    * Parameters required for Alert Config are Hive query,
    * Hive output path of the query and attachment name
    *
    * @return Map
    */
  @throws(classOf[ConfigFileNotFoundException])
  @throws(classOf[ConfigEntryNotFoundException])
  def getAlertConfigContents(row: String): Map[String, String] = {
    ApplicationConfig.logger.info(
      s"${ApplicationConstants.FORMATTER}" +
        s"Initializing the getAlertConfigContents method" +
        s" and parsing the alert.config file ...")
    // Initializing map to store alert config contents
    var alertEntry = Map.empty[String, String]

    ApplicationConfig.logger.info(
      s"${ApplicationConstants.FORMATTER}" +
        s"Parsing row = $row")
    // Field 0 is never read. A row with fewer than four fields throws
    // ArrayIndexOutOfBoundsException when fields(2) or fields(3) is accessed, and nothing here
    // catches it.
    val fields = row.split(ApplicationConstants.DELIMITER)
    val hive_query = fields(1)
    val oozie_hive_table_path = fields(2)
    alertEntry += (AlertConstants.HIVE_QUERY -> hive_query,
      AlertConstants.OOZIE_HIVE_TABLE_PATH -> oozie_hive_table_path)

    ApplicationConfig.logger.info(
      s"${ApplicationConstants.FORMATTER}" +
        s"Parsing row = ${fields(3)}")
    val attachment_path = fields(3)
    alertEntry += (AlertConstants.ATTACHMENT_PATH -> attachment_path)
    alertEntry
  }

  def getExclusiveAlertConfigContents(row: String): Map[String, String] = {
    ApplicationConfig.logger.info(
      s"${ApplicationConstants.FORMATTER}" +
        s"Initializing the getAlertConfigContents method" +
        s" and parsing the alert.config file ...")
    // Initializing map to store alert config contents
    var alertEntry = Map.empty[String, String]

    ApplicationConfig.logger.info(
      s"${ApplicationConstants.FORMATTER}" +
        s"Parsing row = $row")
    // This variant reads field 1 as the attachment path and field 2 as the log path, so the row
    // needs at least three fields.
    val fields = row.split(ApplicationConstants.DELIMITER)

    val attachment_path = fields(1)
    alertEntry += (AlertConstants.ATTACHMENT_PATH -> attachment_path)

    val log_path = fields(2)
    alertEntry += (AlertConstants.LOG_PATH -> log_path)
    alertEntry
  }

  /**
    * This method is used to set up ALERT config params passed from command line
    *
    * @param alertConfigFilePath directory location of config file
    *           supplied as command line parameter
    * @param alertName alert name
    * @param propertiesFilePath input parameters file required for Zither
    * @param keytabFilePath keytab location
    */
  def setAlertConfigParams(
                            alertConfigFilePath: String,
                            alertName: String,
                            propertiesFilePath: String,
                            keytabFilePath: String): Unit = {
    ApplicationConfig.logger.info(
      s"${ApplicationConstants.FORMATTER}" +
        s"Setting up ALERT config params...")
    // These assignments mutate shared state in AlertConfig. jobListDf reads it later, so this call
    // must come first.
    AlertConfig.alert_config_file_path = new Path(alertConfigFilePath)
    AlertConfig.alert_name = alertName
    AlertConfig.properties_file_path = new Path(propertiesFilePath)
    // jobListDf splits this path on commas into keytab directory, file name and principal, so the
    // whole comma-joined value is passed as keytabFilePath.
    AlertConfig.keytab_file_path = new Path(keytabFilePath)
  }

  def getNumMappers(jobId: String, jobClient: JobClient): Long = {
    // For an id such as "job_123_0004", jtIdentifier is "123" and id is 4, since toInt drops the
    // leading zeros. A non-numeric third part throws NumberFormatException outside the try.
    val jtIdentifier = jobId.split("_")(1)
    val id = jobId.split("_")(2).toInt
    val jid = new JobID(jtIdentifier, id)
    var mappers = 0L
    try {
      val itr = jobClient.getJob(jid).getCounters.getGroup(AlertConstants.JOBCOUNTER).iterator()
      // If several counters match the display name, the last one wins. If none match, the result
      // stays 0.
      while (itr.hasNext) {
        val thisVal = itr.next()
        if (thisVal.getDisplayName.contains(AlertConstants.LAUNCHED_MAP_TASKS)) {
          mappers = thisVal.getValue
        }
      }
      mappers
    } catch {
      // Any NullPointerException in the lookup chain returns -1L, which callers can tell apart
      // from the 0 returned when no counter matches.
      case _: NullPointerException =>
        println("caught a Runtime exception")
        -1L
    }
  }

  def getJobIdForMapperCount(jobClient: JobClient): DataFrame = {
    val allJobs = jobClient.getAllJobs
    var mapperCountList = MutableList[jobDfList]()
    allJobs.foreach { job =>
    }

    val sqlContext = ApplicationConfig.spark.sqlContext
    import sqlContext.implicits._
    val mapperCountDf = mapperCountList.toList.toDF

    // A row is kept only if its queue_name lacks "oozie-launcher" and its job_name lacks "spark".
    mapperCountDf.filter(!$"queue_name".contains("oozie-launcher")).filter(!$"job_name".contains("spark")).toDF()
  }

  def jobListDf(): DataFrame = {
    var mapperCountList = MutableList[jobDfList]()
    var mapperCountDf = ApplicationConfig.spark.emptyDataFrame
    var jobClient: JobClient = null
    import sys.process._
    try {
      // The comma-joined path is split three times, and the three FeedConstants indices select the
      // directory, the file name and the principal.
      val keytabFilePath = AlertConfig.keytab_file_path.toString.split(",")(FeedConstants.KEYTAB_FILE_PATH_INDEX)
      val keyTabFileName = AlertConfig.keytab_file_path.toString.split(",")(FeedConstants.KEYTAB_FILE_NAME_INDEX)
      val keyTabPrinciple = AlertConfig.keytab_file_path.toString.split(",")(FeedConstants.KEYTAB_PRINCIPLE_INDEX)
      "mkdir -p zither".!!
      // The keytab is copied into ./zither under the working directory. Because !! throws on a
      // non-zero exit code, a failed fetch or kinit aborts before any JobClient is created.
      s"hadoop fs -get $keytabFilePath/$keyTabFileName ./zither/".!!
      ApplicationConfig.logger.info(
        s"${ApplicationConstants.FORMATTER}Keytab command before execution")
      s"kinit -kt ./zither/$keyTabFileName $keyTabPrinciple".!!
      ApplicationConfig.logger.info(
        s"${ApplicationConstants.FORMATTER}Keytab command executed")
      // kinit has to run first so the Kerberos ticket is already in place when the client connects
      // with the default Configuration.
      jobClient = new JobClient(new Configuration())
      ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}I JobClient null?"+(jobClient==null))
      ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}Is instance of JobClient?"+jobClient.isInstanceOf[JobClient])
      ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}jobclient = try block")
      val jobsArr = jobClient.getAllJobs
      ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}jobsArr size null ${jobsArr == null}")
      ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}jobsArray List")
      ApplicationConfig.logger.info(s"${ApplicationConstants.FORMATTER}jobsArray List = "+jobsArr.length)
      jobsArr.foreach(job => { //To get Mapper Counters
        // Jobs whose queue contains OOZIELAUNCHER are skipped. Each matching counter adds one row,
        // with the counter value as the mapper count and the other job attributes turned into
        // strings by appending "".
        if (!job.getQueue.contains(AlertConstants.OOZIELAUNCHER)) {
          val itr = jobClient.getJob(job.getJobID).getCounters.getGroup(AlertConstants.JOBCOUNTER).iterator()
              while (itr.hasNext) {
                val thisVal = itr.next()
                if (thisVal.getDisplayName.contains(AlertConstants.LAUNCHED_MAP_TASKS)) {
                  mapperCountList += (new jobDfList(job.getJobID + "", job.getJobName + "", job.getQueue + "", job.getState + "",
                    job.getUsername + "", job.getStartTime + "", thisVal.getValue))
                }
              }
        }
      })
    }
    catch{
      // The exception is rethrown after its stack trace is printed, so the caller still fails and
      // the finally block still runs.
      case e:Exception => e.printStackTrace(); throw e
    }
    finally {
      "rm -rf ./zither".!!
      if (jobClient != null) jobClient.close()
    }

    val sqlContext = ApplicationConfig.spark.sqlContext
    import sqlContext.implicits._
    // toDF depends on the implicits import above. An empty list gives an empty DataFrame with the
    // jobDfList columns.
    mapperCountDf = mapperCountList.toList.toDF

    mapperCountDf
  }

  /**
   * Integer division truncates at each step. For example, 5,399,999 ms becomes 5399 s, then 89
   * min, then 1 hour.
   */
  def getExecutionHours(millis: Long): Int = {
    val sec: Long = millis / 1000
    val min: Long = sec / 60
    (min / 60).toInt
  }
}
