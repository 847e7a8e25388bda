package com.bt.haas.zither.utils

import java.text.SimpleDateFormat
import java.util.{Calendar, Properties}
import java.util.regex.Matcher

import com.bt.haas.zither.config.{ApplicationConfig, FeedConfig}
import com.bt.haas.zither.constants.{ApplicationConstants, FeedConstants}
import com.bt.haas.zither.exceptions.{ConfigEntryNotFoundException, ConfigFileNotFoundException, InvalidEntityNameException}
import org.apache.hadoop.fs.Path
import org.apache.hadoop.mapred.{JobClient, JobID, YARNRunner}
import org.apache.spark.sql.functions._

object FeedUtils {

  /*
   *  UDF extracting the text between the first "'>" and the following "<".
   */
  val getJobId = udf((tag: String) => tag.split("\\'>")(1).split("<")(0))

  /*
   *  UDF extracting the job id from a redirection link: the fourth "/"-separated
   *  segment of the text before the first ">".
   */
  val replace_job_id = udf((jobId: String) => {
    // Index 3 is the fourth segment, so the text before ">" needs at least three "/" characters.
    jobId.split(">")(0).split("/")(3)
  })

  @throws[ConfigFileNotFoundException]
  @throws[ConfigEntryNotFoundException]
  def getFeedConfigContents(row : String) = {
    ApplicationConfig.logger.info(ApplicationConstants.FORMATTER+"Initializing the getFeedConfigContents method and parsing the feed.config file ...")
    ApplicationConfig.logger.info(ApplicationConstants.FORMATTER+s"Parsing row = $row")

    var feedEntry: Map[String, String] = Map()
    val fields = row.split(ApplicationConstants.DELIMITER)
    // Field 1 is skipped. The row needs at least seven fields, else this throws
    // ArrayIndexOutOfBoundsException, and split treats DELIMITER as a regex.
    feedEntry +=  (FeedConstants.CLUSTER_ID -> fields(0),
      FeedConstants.CMD_TEMPLATE -> fields(2),
      FeedConstants.TEMP_DIR -> fields(3),
      FeedConstants.PARSED_DIR -> fields(4),
      FeedConstants.EN_DIR -> fields(5),
      FeedConstants.SUCCESS_CTRL_DIR -> fields(6))
    feedEntry

  }


  /**
    *
    * @param   feedConfigFilePath Path of the feed config file passed in at runtime (HDFS)
    * @param   feedName Name of the individual feeds.
    * @param   jceksFilePath contains aliases to access password
    * @param   clusterNames Name of the individual clusters.
    * @param   keytabFilePath contains keys to access kerberized services
    * @param   propertiesFilePath contains the properties
    *
    *
    * @note    Outcome of this method is to have all the required parameter in place to make sure Zither runs
    */
  def setFeedConfigParams(feedConfigFilePath:String,
                          feedName : String,
                          jceksFilePath: String,
                          clusterNames: String,
                          keytabFilePath: String,
                          propertiesFilePath : String): Unit = {

        ApplicationConfig.logger.info(ApplicationConstants.FORMATTER+"Setting up FEED config params...")
        // These are plain assignments to FeedConfig globals. This must run before
        // getRestCommandFromPlaceholder, which reads properties_file_path and jceks_file_path.
        FeedConfig.feed_config_file_path = new Path(feedConfigFilePath)
        FeedConfig.feed_name = feedName
        FeedConfig.jceks_file_path = jceksFilePath
        FeedConfig.cluster_names = clusterNames
        FeedConfig.keytab_file_path = new Path(keytabFilePath)
        FeedConfig.properties_file_path = new Path(propertiesFilePath)
   }

 def getRestCommandFromPlaceholder(cmd: String): String = {
   ApplicationConfig.logger.info(ApplicationConstants.FORMATTER+"receiving the place holder command and replacing it with the actual run time values")
   ApplicationConfig.logger.info(ApplicationConstants.FORMATTER+s"the curl command before replacement  $cmd")
   var startTime = ""
   var endTime = ""

   val properties: Properties = new Properties()
   val inStream = HdfsUtils.getPropertiesFromFile(FeedConfig.properties_file_path)
   properties.load(inStream)
   inStream.close()
   if(cmd.contains("timeseries")){
   // getProperty gives null for a missing key, and Scala's == on null yields false rather than
   // throwing.
   if(properties.getProperty("DAY_LIGHT_SAVING")=="TRUE"){
     startTime =  getFormattedTimestamp(75)
     ApplicationConfig.logger.info(ApplicationConstants.FORMATTER+s"time value after intial call $startTime")
     endTime = getFormattedTimestamp(60)
     ApplicationConfig.logger.info(ApplicationConstants.FORMATTER+s"time value after intial call $endTime")
     ApplicationConfig.logger.info(ApplicationConstants.FORMATTER+s"the curl command alias and alias path   ${FeedConstants.JCEKS_ALIAS} ,${FeedConfig.jceks_file_path}")
   // The daylight-saving branch returns early with a window of 75 to 60 minutes before now.
   // Matcher.quoteReplacement keeps a '$' or '\' in the credential from being read as a group
   // reference, and the three placeholders are used as regex patterns.
   return  cmd.replaceAll(FeedConstants.JCEKS_ALIAS,Matcher.quoteReplacement(HdfsUtils.getCredentialFromAlias(FeedConfig.jceks_file_path,FeedConstants.JCEKS_ALIAS))).replaceAll(FeedConstants.START_TIME,startTime).replaceAll(FeedConstants.END_TIME,endTime)
   }}
   if(cmd.contains("timeseries")){
     if(properties.getProperty("DAY_LIGHT_SAVING") == "FALSE"){
         // The standard-time window runs from 15 minutes before now to now.
         startTime =  getFormattedTimestamp(15)
         ApplicationConfig.logger.info(ApplicationConstants.FORMATTER+s"time value after intial call $startTime")
         endTime = getFormattedTimestamp(0)
         ApplicationConfig.logger.info(ApplicationConstants.FORMATTER+s"time value after intial call $endTime")
         ApplicationConfig.logger.info(ApplicationConstants.FORMATTER+s"the curl command alias and alias path   ${FeedConstants.JCEKS_ALIAS} ,${FeedConfig.jceks_file_path}")
    }}
   // If the command has no "timeseries", or DAY_LIGHT_SAVING is neither "TRUE" nor "FALSE",
   // startTime and endTime stay empty and their placeholders are replaced by "". The credential
   // alias is replaced in every case.
   cmd.replaceAll(FeedConstants.JCEKS_ALIAS,Matcher.quoteReplacement(HdfsUtils.getCredentialFromAlias(FeedConfig.jceks_file_path,FeedConstants.JCEKS_ALIAS))).replaceAll(FeedConstants.START_TIME, startTime).replaceAll(FeedConstants.END_TIME, endTime)

 }

  def getNumberOfFilesForYarnApplication(jobId: String) = {

    val conf = ApplicationConfig.spark.sparkContext.hadoopConfiguration

    // For a link segment "job_1523966698582_45414'", this gives identifier "1523966698582" and,
    // after the quote is stripped, id 45414.
    val jtIdentifier = jobId.split(">")(0).split("/")(3).split("_")(1)
    val id = jobId.split(">")(0).split("/")(3).split("_")(2).replace("'","").toInt

    val runner = new YARNRunner(conf)
    val jid = new JobID(jtIdentifier, id)
    val jobStatus = runner.getJobStatus(jid)
    val jobClient = new JobClient(conf)
    try{
      jobClient.getJob(jid).getCounters.getGroup(FeedConstants.JOB_GROUP).getCounterForName(FeedConstants.COUNTER_NAME).getValue
    } catch {
      // A missing job, counter group or counter surfaces as a null in the chain, and the method
      // then returns -1 as the file count.
      case e: NullPointerException =>
        println("caught a Runtime exception")
        -1
    } finally {
      jobClient.close()
      runner.close()
    }

  }

  /**
   *
   * @param   jobClient object to provide access to the yarn job details
   * @param   jobId id of the job to get its details
   * @return  Total number of Files produced by the Job at HDFS level
   *
   * @note    As an example for Jobid - "job_1523966698582_45414"
   *          This JobID is passed to jobClient.getJob method to get the RunningJob,
   *          where RunningJob contains map and reduce attempts, by getCounters method
   *          I was able to get the bytes read, written along with number of files.
   */
  def getFileCount(jobId: String, jobClient: JobClient) = {

    // This expects the bare form "job_<identifier>_<sequence>", not the redirection link parsed in
    // getNumberOfFilesForYarnApplication.
    val jtIdentifier = jobId.split("_")(1)
    val id = jobId.split("_")(2).toInt
    val jid = new JobID(jtIdentifier, id)

    try{
      println(jobClient.getJob(jid).getCounters.getGroup(FeedConstants.JOB_GROUP).getCounterForName(FeedConstants.COUNTER_NAME).getValue)
      jobClient.getJob(jid).getCounters.getGroup(FeedConstants.JOB_GROUP).getCounterForName(FeedConstants.COUNTER_NAME).getValue
    } catch {
      case e: NullPointerException =>
        println("caught a Runtime exception")
        -1
    }
  }

  /**
    *
    * @param directoryPath Path of the directory where Zither control
    *                      files are placed in HDFS
    * @param feedName Name of the individual feed.
    * @note Method to generate success control file.
    */
  def generateSuccessControlFile(directoryPath: String,
                                 feedName: String)
  : Unit = {
    // The leading underscore makes Hadoop input formats skip the marker as a hidden file.
    // createNewFile does not overwrite an existing marker.
    ApplicationConfig.fs.createNewFile(new Path(s"$directoryPath/_${feedName}_SUCCESS"))
  }

  def getSuccessControlFileName(feedName : String): String ={
      feedName match {
        case FeedConstants.F_YARN_ALL_APPS => {
          FeedConstants.F_YARN_ALL_APPS +"_SUCCESS"
        }
        case FeedConstants.F_CM_QUEUE_USAGE => {
          FeedConstants.F_CM_QUEUE_USAGE +"_SUCCESS"
        }
        case FeedConstants.F_CM_IMPALA_JOBS => {
          FeedConstants.F_CM_IMPALA_JOBS +"_SUCCESS"
        }
        case FeedConstants.F_HDFS_FS_DATA => {
          FeedConstants.F_HDFS_FS_DATA + "_SUCCESS"
        }
        case FeedConstants.F_YARN_CLUSTER => {
          FeedConstants.F_YARN_CLUSTER + "_SUCCESS"
        }
        case FeedConstants.F_YARN_JOB_HISTORY => {
          FeedConstants.F_YARN_JOB_HISTORY + "_SUCCESS"
        }
        // Only the six known feed names map to a marker name, and anything else throws.
        case _ => {
          throw new InvalidEntityNameException(s"Invalid feed name - $feedName")
        }
      }
  }

  def getFormattedTimestamp(timeDiff : Int) : String={
    val cal = Calendar.getInstance()
    // A negative minute offset lets Calendar roll back across hour and day boundaries.
    cal.add(Calendar.MINUTE, - timeDiff)
    val timeBeforeDiff = cal.getTime
    // SimpleDateFormat is built per call because instances are not thread-safe. It formats in the
    // JVM's default time zone.
    val formatDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    formatDate.format(timeBeforeDiff)
  }

  /*
   * Not implemented; always returns null.
   */
  def getRawTempDirPathFromConfigFile(configFilePath: Path): Path = {
    null
  }

}
