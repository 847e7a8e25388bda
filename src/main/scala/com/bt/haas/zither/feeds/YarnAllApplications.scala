/*
 * Runs a configured shell command after a Kerberos login to fetch a listing of YARN applications,
 * then moves the downloaded file to an HDFS temp directory. It parses each bracketed line into a
 * 16-field record and appends only unseen applications to a Hive partition of parsed data. It then
 * derives execution time and a threshold flag and rebuilds an enriched partition. apply validates
 * the config and clears the success marker, then runs the three stages in order, each taking the
 * previous stage's Path. All stages share the config-derived vars and ApplicationConfig's
 * filesystem, Spark session, logger and accumulator.
 */
package com.bt.haas.zither.feeds

import com.bt.haas.zither.config._
import com.bt.haas.zither.constants._
import com.bt.haas.zither.exceptions._
import com.bt.haas.zither.utils._
import org.apache.hadoop.fs._
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import com.bt.haas.zither.components._
import scala.sys.process._

/**
 * Row type for one parsed application: the 16 positional String fields match the tuple built
 * during parsing, and the field names become the DataFrame column names after toDF.
 */
case class yarn_apps_all_html_schema(app_id:String,
      cad_user:String,
      app_name:String,
      app_type:String,
      queue_name:String,
      start_time:String,
      finish_time:String,
      app_state:String,
      final_status:String,
      running_containers:String,
      allocated_cpu_vcores:String,
      allocated_memory_mb:String,
      reserved_cpu_vcores:String,
      reserved_memory_mb:String,
      Progress:String,
      tracking_url:String)

/**
  * Feed collecting all YARN applications.
  * @param feedName Feed name
  * @param feedEntry Corresponding feed configuration Map(config)
  */
class YarnAllApplications(feedName : String,
                          feedEntry: Map[String, String])
  extends Feed {
  // Runs once, when the class is constructed.
  ApplicationConfig.logger.info(ApplicationConstants.FORMATTER +
    "Defining the variables and methods of the method trait...")

  /**
    * Entry point variables read from the feed configuration.
    */
  var successControlDirPath = feedEntry.get(FeedConstants.SUCCESS_CTRL_DIR).get
  /**
   * Each of these fields calls .get on an Option, so a missing key throws NoSuchElementException
   * during construction, before validateFeedEntry can run; parsedDir and enrichedDir are later
   * split on ':' into a directory (index 0) and a table name (index 1).
   */
  var clusterId = feedEntry.get(FeedConstants.CLUSTER_ID).get
  var tempDir=feedEntry.get(FeedConstants.TEMP_DIR).get
  var parsedDir=feedEntry.get(FeedConstants.PARSED_DIR).get
  var enrichedDir=feedEntry.get(FeedConstants.EN_DIR).get
  var cmdPlaceholder=feedEntry.get(FeedConstants.CMD_TEMPLATE).get
  
  
  /**
   * Builds the marker path as directoryPath + "/_" + feedName + "_SUCCESS"; for example "/ctl" and
   * "yarn" give "/ctl/_yarn_SUCCESS". Both branches return true, so apply proceeds whether or not
   * the marker was present.
   */
  def deleteSuccessControlFile(directoryPath : String, feedName: String): Boolean = {
    ApplicationConfig.logger.info(ApplicationConstants.FORMATTER +
      "Deleting success control file...")
    val filePath = directoryPath + "/_" + feedName + "_SUCCESS"
    //setting the filepath
    if (ApplicationConfig.fs.exists(new Path(filePath))) {
    //if the success file exists then delete it
      ApplicationConfig.logger.info(ApplicationConstants.FORMATTER +
        "Deleted: " + filePath)
      // The false argument makes this a non-recursive delete; the Boolean it returns is not used.
      ApplicationConfig.fs.delete(new Path(filePath), false)
      true
    } else {
      //if the success file does not exist there is nothing to delete
      ApplicationConfig.logger.info(ApplicationConstants.FORMATTER +
        "Success control file " + filePath + " does not exist.")
      true
    }
  }
  
  /**
   * The checks run in a fixed order: any value equal to a single space, then an empty map, then
   * any null value. Each failing check throws InvalidApplicationArgumentException rather than
   * returning false, so a call that returns always returns true. For example, Map("k" -> " ")
   * fails at the first check.
   */
  def validateFeedEntry(entry:Map[String,String]): Boolean = {
    ApplicationConfig.logger.info(ApplicationConstants.FORMATTER +"validating the Feed entry...")
    
    var flag=true;
    if(entry.values.exists(_==" ")){
      //checking for a single space
      flag=false
      throw new InvalidApplicationArgumentException("Application argument value " + entry + " is empty with space.")
    }
    if(entry.isEmpty){
      //checking for empty
        flag=false
         throw new InvalidApplicationArgumentException("Application argument value " + entry + " is empty.")
    }
    if(entry.values.exists(_==null)){
      //checking for null
      flag=false
       throw new InvalidApplicationArgumentException("Application argument value " + entry + " is null.")
    }
    else{
    flag=true
    }
    flag
  }

  /**
    * Authenticates with the configured keytab, runs the REST command and
    * moves the downloaded file from local to the temp directory on HDFS.
    * @return Path of the temp directory
    */
  def getRawDataFromRestCallAndWriteToTempDir(): Path = {
    ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + "get raw Data from rest call and writing to temp directory")
    val cmd=FeedUtils.getRestCommandFromPlaceholder(cmdPlaceholder)
    // The configured keytab setting is one comma-separated string; it is split three times, and
    // index constants pick out the HDFS directory, the keytab file name and the principal.
    val keytabFilePath=FeedConfig.keytab_file_path.toString.split(",")(FeedConstants.KEYTAB_FILE_PATH_INDEX)
    val keyTabFileName=FeedConfig.keytab_file_path.toString.split(",")(FeedConstants.KEYTAB_FILE_NAME_INDEX)
    val keyTabPrinciple=FeedConfig.keytab_file_path.toString.split(",")(FeedConstants.KEYTAB_PRINCIPLE_INDEX)
    // Each !! throws on a non-zero exit code, so a failed mkdir, fetch or kinit skips every later
    // step in the block, while the finally block still removes ./zither. All paths here are
    // relative to the process working directory.
    try {
      "mkdir -p zither".!!
      s"hadoop fs -get ${keytabFilePath}/${keyTabFileName} ./zither/".!!
      ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + "Keytab command before execution")
      // The ticket is obtained before cmd runs. The local keytab copy is removed right after cmd,
      // whether or not cmd succeeded.
      s"kinit -kt ./zither/${keyTabFileName} ${keyTabPrinciple}".!!
      ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + "Keytab command executed")
      // The command's stdout is returned by !! and discarded, so the command itself must write the
      // file that is moved below.
      cmd.!!
    } finally "rm -rf ./zither".!!
    //the local temp file name is the fifth "/"-separated part of the command
    val tempLocalFile=(cmd.split("/"))(4)
    ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"Finding local temp filepath $tempLocalFile")
    // -moveFromLocal removes the local file after the copy, and -f lets an existing file of the
    // same name in tempDir be replaced.
    val moveToHdfsCmd=s"hadoop fs -moveFromLocal -f ${tempLocalFile} ${tempDir}"
    ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"moving to hdfs $moveToHdfsCmd")
    moveToHdfsCmd.!!
    ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + "Moved raw file from local to hdfs")
    ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"Returning temDirpath $tempDir")
    // Returns the configured tempDir, not the moved file, so the next stage reads every file in
    // that directory.
    new Path(tempDir)
  }

  /**
    * Parse the raw data and write it to the parsed partition directory
    * @return Path of the parsed partition directory
    */
  def parseRawDataAndWriteToPartitionDir(tempDirPath:Path): Path ={
    ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + "get raw Data and applying the parsing logic and saving" +
      " to the parsed directory")
    //reading the temperorary direcotry
    ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"The temporary directory $tempDir")
    // Reads every text file under the temp directory, with one Dataset element per line.
    val rawData=ApplicationConfig.spark.read.textFile(tempDirPath.toString)
    val sqlContext=ApplicationConfig.spark.sqlContext
    import sqlContext.implicits._
    //Selecting records starting with "[", stripping the first and last character, removing "]" and then splitting each record
    val rawToParse=rawData.filter(line => line.startsWith("[")).map(line=>line.substring(1,line.length()-1)).map(line=>line.replaceAll("\\]", ""))
    var dataset=rawToParse.map(x=>x.split(","))
    // Each of the 16 comma-separated parts has its first and last character removed. For example,
    // the line ["app_1","alice",...], becomes "app_1","alice",... once the first and last
    // characters and every "]" are removed, and the field "app_1" then becomes app_1. A line with
    // fewer than 16 parts throws when a Spark action runs, and a comma inside a value shifts every
    // later field.
    val parsedData=dataset.map {x=>((x(0).substring(1,x(0).length()-1)),(x(1).substring(1,x(1).length()-1)),(x(2).substring(1,x(2).length()-1)),(x(3).substring(1,x(3).length()-1)),(x(4).substring(1,x(4).length()-1)),(x(5).substring(1,x(5).length()-1)),(x(6).substring(1,x(6).length()-1)),(x(7).substring(1,x(7).length()-1)),(x(8).substring(1,x(8).length()-1)),(x(9).substring(1,x(9).length()-1)),(x(10).substring(1,x(10).length()-1)),(x(11).substring(1,x(11).length()-1)),(x(12).substring(1,x(12).length()-1)),(x(13).substring(1,x(13).length()-1)),(x(14).substring(1,x(14).length()-1)),(x(15).substring(1,x(15).length()-1)))}
    val parsedDataDf=parsedData.map{case(a,b,c,d,e,f,g,h,i,j,k,l,m,n,o,p)=>yarn_apps_all_html_schema(a,b,c,d,e,f,g,h,i,j,k,l,m,n,o,p)}
    //adding the run type and the new column enApp_Id required for duplicate check
    val finalDfNoTimestamp=parsedDataDf.toDF()
    // Adds the constant run type "Normal" and a key derived from the raw app id by
    // FeedUtils.getJobId; that key is what deduplication joins on.
    val finalDfWithEnAppId=finalDfNoTimestamp.withColumn(FeedConstants.RUN_TYPE,lit("Normal")).withColumn(FeedConstants.APP_ID_EN, FeedUtils.getJobId(col(FeedConstants.APP_ID)))
    var finalDFCount:Long=0
    //spliting the parsed directory for getting the tablename and directory
    ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"The parsed directory and table details $parsedDir")
    val parsed_dir_tab=parsedDir.split(":")
    //getting the partition parsed directory path
    val partitionedParsedDirPath = HdfsUtils.getHivePartitionDirectory(parsed_dir_tab(0), clusterId)
    var partitionExists=false
    ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"the parsed partitiondirectory path before validatiing $partitionedParsedDirPath")
    //chck if partition directory exsits if not create one
      if (ApplicationConfig.fs.exists(partitionedParsedDirPath)) {
        ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"checking if the parsed partitiondirectory exsists $partitionedParsedDirPath")
        partitionExists=true
      val readDfExistingData=ApplicationConfig.spark.read.format(ApplicationConstants.PARQUET_FORMAT).option(ApplicationConstants.HEADER, ApplicationConstants.HEADER_VALUE).option(ApplicationConstants.INFERSCHEMA, ApplicationConstants.INFERSCHEMA_VALUE).load(partitionedParsedDirPath.toString)  
      val readDfExistingDataRemoveTimestamp=readDfExistingData.drop(FeedConstants.TIMESTAMP)
      val joinDf=finalDfWithEnAppId.join(readDfExistingDataRemoveTimestamp, finalDfWithEnAppId(FeedConstants.APP_ID_EN) === readDfExistingDataRemoveTimestamp(FeedConstants.APP_ID_EN),FeedConstants.LEFT_ANTI)
      val finalDF=joinDf.withColumn(FeedConstants.TIMESTAMP, current_timestamp())
      // count runs its own Spark job before the write, so the parse is evaluated twice; the count
      // in this branch covers only the new rows.
      finalDFCount=finalDF.count()
      finalDF.coalesce(ApplicationConstants.PREFERRED_COALESCE_FACTOR).write.mode(ApplicationConstants.PREFERRED_MODE).format(ApplicationConstants.PARQUET_FORMAT).save(partitionedParsedDirPath.toString)
      } 
      else{
        ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"if partition does not exists it is getting created here $partitionedParsedDirPath")
        partitionExists=false
        ApplicationConfig.logger.info(ApplicationConstants.FORMATTER +s"creating partitionedParsedDirPath ${partitionedParsedDirPath}")
        // When the partition is new, every parsed row is written, and the partition is then
        // registered with Hive. The existing-directory branch assumes that registration was
        // already done.
        HdfsUtils.createDir(partitionedParsedDirPath)
        val finalDF= finalDfWithEnAppId.withColumn(FeedConstants.TIMESTAMP, current_timestamp())
        finalDFCount=finalDF.count()
        finalDF.coalesce(ApplicationConstants.PREFERRED_COALESCE_FACTOR).write.mode(ApplicationConstants.PREFERRED_MODE).format(ApplicationConstants.PARQUET_FORMAT).save(partitionedParsedDirPath.toString)
        val partitionMonth=HiveUtils.getMonthOfYearForPartition()
        //altering table
        val partitionQuery=FeedConstants.ADD_PARTITION_QUERY_PH.replaceAll("<tab>",parsed_dir_tab(1)).replaceAll("<clsid>", clusterId).replaceAll("<partm>", partitionMonth).replaceAll("<loc>",partitionedParsedDirPath.toString)
        ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"Runing alter command ${partitionQuery}")
        ApplicationConfig.spark.sql(partitionQuery)  
      
    }
      ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"The parsed directory $partitionedParsedDirPath")
      
    //setting up the global variavle for getting it printed in theapplication marker
    ApplicationConfig.acc.add(s"${clusterId}|")
    ApplicationConfig.acc.add(s"${finalDFCount}|")
    ApplicationConfig.acc.add("NA|")
    ApplicationConfig.acc.add("NA|")
    ApplicationConfig.acc.add("NA|")
    ApplicationConfig.acc.add("NA|")
    ApplicationConfig.acc.add(s"${ApplicationConfig.control_type} ${feedName}|")
    ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"The control_var ${ApplicationConfig.acc.value}")
    // The enrichment stage receives this path and reads the whole partition from it, including
    // rows from earlier runs.
    return partitionedParsedDirPath
  }

  /**
    * Enrich the parsed data and write it to the enriched partition directory
    * @param parsedPartitionDirPath The parsed partition directory
    */
  def enrichParsedDataAndWriteToPartitionDir(parsedPartitionDirPath:Path): Unit= {
    
    // The stream is closed right after load; the threshold value is read from these properties
    // again at the flag step.
    var properties = new java.util.Properties()
    val inStream=HdfsUtils.getPropertiesFromFile(FeedConfig.properties_file_path)
    properties.load(inStream)
    inStream.close()
    val prop=properties.getProperty("TH_FLAG_EXECUTION_TIME_VAL")
    ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"The property value is $prop")
    ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"The parsed idr path being used in the enrichment method is $parsedPartitionDirPath")
    ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"the parameters used in the enrichment are ${ApplicationConstants.PARQUET_FORMAT},${ApplicationConstants.PARQUET_FORMAT},${ApplicationConstants.HEADER_VALUE},${ApplicationConstants.INFERSCHEMA},${ApplicationConstants.INFERSCHEMA_VALUE},$parsedPartitionDirPath")  
    val df=ApplicationConfig.spark.read.format(ApplicationConstants.PARQUET_FORMAT).option(ApplicationConstants.HEADER, ApplicationConstants.HEADER_VALUE).option(ApplicationConstants.INFERSCHEMA, ApplicationConstants.INFERSCHEMA_VALUE).load(parsedPartitionDirPath.toString)  
    // Start and finish are stored as strings, so this subtraction relies on Spark's implicit cast
    // to a numeric type.
    val df1=df.withColumn(FeedConstants.EXECUTION_TIME_SECONDS, col(FeedConstants.FINISH_TIME)-col(FeedConstants.START_TIME))
    // Divides the difference by 60000, treating it as milliseconds, and rounds to three places;
    // for example, start 1000 and finish 121000 give 120000, which becomes 2.0.
    val parsedDataDf=df1.withColumn(FeedConstants.EXECUTION_TIME_MINUTES, round(col(FeedConstants.EXECUTION_TIME_SECONDS)/60000,3))
    val needed_col_names=List(FeedConstants.QUEUE_NAME,FeedConstants.APP_ID_EN,FeedConstants.CAD_USER,FeedConstants.APP_TYPE,FeedConstants.APP_NAME,FeedConstants.START_TIME,FeedConstants.FINISH_TIME,FeedConstants.APP_STATE,FeedConstants.FINAL_STATUS,FeedConstants.TIMESTAMP,FeedConstants.EXECUTION_TIME_MINUTES)
    val enrichedDf= parsedDataDf.select(needed_col_names.map(name => col(name)): _*)
    // The derived key replaces the app id column, so the enriched table's app id is the value from
    // getJobId, not the raw id.
    val finalDF1=enrichedDf.withColumnRenamed(FeedConstants.APP_ID_EN, FeedConstants.APP_ID)
    // Rows whose minutes exceed the property value get TH_FLAG, and all others get DEFAULT_FLAG.
    // If the property is absent, the comparison is null, and null conditions fall through to
    // otherwise. For example, with threshold "30", a row with 45.5 minutes is flagged.
    val finalDF=finalDF1.withColumn(FeedConstants.TH_FLAG_EXECUTION_TIME, when((col(FeedConstants.EXECUTION_TIME_MINUTES) > properties.getProperty("TH_FLAG_EXECUTION_TIME_VAL")),FeedConstants.TH_FLAG).otherwise(FeedConstants.DEFAULT_FLAG))
    val enriched_dir_tab=enrichedDir.split(":")
    ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"the enrichment directory ${enriched_dir_tab(0)} and table name ${enriched_dir_tab(1)}")
    //getting the partition enriched directory path
    val partitionedEnrichedDirPath = HdfsUtils.getHivePartitionDirectory(enriched_dir_tab(0), clusterId)
    ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"the partioned enriched directory path need to be checked here $partitionedEnrichedDirPath")
    var enrichedPartitionExsists=false
    // Both branches use OVERWRITE_MODE, so the enriched partition is rebuilt on every run from the
    // full contents of the parsed partition. Only a newly created directory gets the Hive
    // partition registered.
    if (ApplicationConfig.fs.exists(partitionedEnrichedDirPath)) {
      ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"checking if the enriched partition directory is existing or not $partitionedEnrichedDirPath")
      enrichedPartitionExsists=true
      finalDF.coalesce(ApplicationConstants.PREFERRED_COALESCE_FACTOR).write.mode(ApplicationConstants.OVERWRITE_MODE).format(ApplicationConstants.PARQUET_FORMAT).save(partitionedEnrichedDirPath.toString)
    }
    else{
      ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"if the enriched partition directory is not existing it is created here  $partitionedEnrichedDirPath")
      HdfsUtils.createDir(partitionedEnrichedDirPath)
      enrichedPartitionExsists=false
      finalDF.coalesce(ApplicationConstants.PREFERRED_COALESCE_FACTOR).write.mode(ApplicationConstants.OVERWRITE_MODE).format(ApplicationConstants.PARQUET_FORMAT).save(partitionedEnrichedDirPath.toString)
      val partitionMonth=HiveUtils.getMonthOfYearForPartition()
      val enrichedQuery=FeedConstants.ADD_PARTITION_QUERY_PH.replaceAll("<tab>",enriched_dir_tab(1)).replaceAll("<clsid>", clusterId).replaceAll("<partm>", partitionMonth).replaceAll("<loc>",partitionedEnrichedDirPath.toString)
      ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"Runing alter command ${enrichedQuery}")
      ApplicationConfig.spark.sql(enrichedQuery)  
    }
  }
  
  /**
    * Threshold filtering is not implemented for this feed.
    * @param commands Incoming commands
    * @return
    */
  def getThresholdRecordsFromRawData(commands: String): DataFrame = {

    ???
  }

  /**
    * Main method that calls the feed
    */
  def apply(): Unit = {
    // && short-circuits, so the success marker is deleted only after validation returns. The three
    // stages then run in sequence, and an exception in any stage stops the rest.
    if (validateFeedEntry(feedEntry) && deleteSuccessControlFile(successControlDirPath,feedName)) {
        val tempDirPath=getRawDataFromRestCallAndWriteToTempDir()
        ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + "Second call in apply")
        val parsedPartitionDirPath=parseRawDataAndWriteToPartitionDir(tempDirPath)
        ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + "third call in apply")
        enrichParsedDataAndWriteToPartitionDir(parsedPartitionDirPath)
        

    } else {
      throw new InvalidConfigEntryException("Missing values in feed config file for feed " +
        feedName + ".")
    }
  }
}
