/*
 * Ingests an HDFS filesystem image for one cluster in three steps, passing an HDFS path from each
 * step to the next. First the image in the temp directory is copied to local disk and run through
 * a configured shell command, and the output goes back to the temp directory. That output is read
 * as CSV, given fixed column names and a load timestamp, and saved as Parquet into a cluster
 * partition. The latest snapshot in that partition is then summed up per path identifier, flagged
 * against thresholds from a properties file, and written to an enriched partition. A partition is
 * registered in Hive only when its directory did not exist before the write.
 */
package com.bt.haas.zither.feeds

import java.util.Properties
import com.bt.haas.zither.components.Feed
import com.bt.haas.zither.config.ApplicationConfig._
import com.bt.haas.zither.config.FeedConfig._
import com.bt.haas.zither.constants.ApplicationConstants._
import com.bt.haas.zither.constants.FeedConstants._
import com.bt.haas.zither.exceptions.{InvalidApplicationArgumentException, InvalidConfigEntryException, PathDoesNotExist}
import com.bt.haas.zither.utils.{FeedUtils, HdfsUtils, HiveUtils}
import org.apache.hadoop.fs.Path
import org.apache.spark.sql.functions.{avg, col, collect_set, count, current_timestamp, max, min, round, split, sum, when}
import org.apache.spark.sql.types.StringType
import org.apache.spark.sql.DataFrame

import scala.sys.process._

class HdfsFileSystemData(feedName: String, feedEntry: Map[String, String]) extends Feed {
  logger.info(s"${FORMATTER}Defining the variables and methods of the method trait...")
  /**
   * Each field unwraps an Option with get, so a missing key throws NoSuchElementException while
   * the object is being built, before validateFeedEntry ever runs.
   */
  var successControlDirPath: String = feedEntry get SUCCESS_CTRL_DIR get
  var clusterId : String = feedEntry get CLUSTER_ID get
  var tempDir: String = feedEntry get TEMP_DIR get
  var parsedDir: String = feedEntry get PARSED_DIR get
  var enrichedDir: String = feedEntry get EN_DIR get
  var cmdPlaceholder: String = feedEntry get CMD_TEMPLATE get

  /**
    * Delete success CONTROL file
    */
  def deleteSuccessControlFile(directoryPath: String, feedName: String): Boolean = {
    // The marker name is built from the feed name, e.g. directory "/ctl" and feed "fsimage" give
    // "/ctl/_fsimage_SUCCESS". Both branches return true, and the result of delete is ignored.
    logger.info(s"$FORMATTER" + "Deleting success control file...")
    val filePath = s"$directoryPath/_${feedName}_SUCCESS"
    if (fs.exists(new Path(filePath))) {
      logger.info(s"${FORMATTER}Deleted: $filePath")
      fs.delete(new Path(filePath), false)
      true
    } else {
      logger.info(s"$FORMATTER" + "Success control file " + filePath + " does not exist.")
      true
    }
  }

  /**
    * Validate the feedEntry parameters
    */
  def validateFeedEntry(entry: Map[String, String]): Boolean = {
    logger.info(s"$FORMATTER" + "validating the Feed entry...")
    var flag = true
    // The checks run in this order: a value that is exactly one space, an empty map, then a null
    // value. Each failure throws, so the method returns true or raises and never returns false;
    // values such as "" or two spaces pass.
    if (entry.values.exists(_ == " ")) {
      flag = false
      throw InvalidApplicationArgumentException("Application argument value " + entry + " is empty with space.")
    } else if (entry.isEmpty) {
      flag = false
      throw InvalidApplicationArgumentException("Application argument value " + entry + " is empty.")
    } else if (entry.values.exists(_ == null)) {
      flag = false
      throw InvalidApplicationArgumentException("Application argument value " + entry + " is null.")
    } else {
      flag = true
    }
    flag
  }

  /**
   * get Data from source Systems and land in temp directory as part of ingestion
   * @return temporarydirectorypath of the ingested data
   */
  def getRawDataFromRestCallAndWriteToTempDir(): Path = {
    logger.info(s"${FORMATTER}get raw Data from rest call and writing to temp directory")
    // Only the first entry listed in tempDir is processed, so tempDir must hold the image. apply
    // checks that it has files before this runs, because an empty listing would fail at index 0.
    val cmd = FeedUtils.getRestCommandFromPlaceholder(cmdPlaceholder)
    val fsImageStatuses = fs.listStatus(new Path(tempDir))
    val fsImagePathArray = fsImageStatuses.map(y=>y.getPath().toString())
    val fsImagePath = fsImagePathArray(0)
    val fileName = new Path(fsImagePath).getName
    logger.info(s"${FORMATTER}Filename $fileName")
    // Each !! runs a shell command in the process's working directory and throws on a non-zero
    // exit, which ends the step. The finally block always removes the local ./zither copy, but the
    // source image in HDFS is removed only after every command has succeeded.
    try {
      //Create zither directory
      val createZitherDirCmd = "mkdir -p zither"
      (createZitherDirCmd !!)
      //get fs image data into zither directory
      val getFsImageCmd=s"hadoop fs -get $fsImagePath ./zither"
      (getFsImageCmd !!)
      //Fill in the input and output files of the command
      val refinedCmd = cmd.replaceAll("<input_file>", s"./zither/$fileName")
                          .replaceAll("<output_file>", s"./zither/$FS_IMAGE_FILE_NAME")
      // The template's <input_file> and <output_file> tokens become the local image copy and
      // FS_IMAGE_FILE_NAME, whose output moveFromLocal -f then puts into tempDir.
      logger.info(s"${FORMATTER}Refined CMD is $refinedCmd")
      (refinedCmd !!)
      //move the output to hdfs location
      val moveToHdfsCmd = s"hadoop fs -moveFromLocal -f ./zither/$FS_IMAGE_FILE_NAME $tempDir"
      logger.info(s"${FORMATTER}moving to hdfs")
      (moveToHdfsCmd !!)

      logger.info(s"${FORMATTER}Moved raw file from local to hdfs")
    } finally {
      //remove zither directory from local
      val rmZitherFromLocal = "rm -rf ./zither"
      (rmZitherFromLocal !!)
    }
    //remove source file
    val rmSrcFile = s"hadoop fs -rm ${fsImagePath}"
    (rmSrcFile !!)

  // The returned path is the whole temp directory, so the next step reads every file left in it,
  // not only the new output.
  logger.info(s"${FORMATTER}Returning temDirpath $tempDir")
  new Path(tempDir)
  }

  /**
   * get raw data from temp directory apply the parsing logic and write to parsed directory
   * @param tempDirPath - temporary directory path where the raw data is residing
   * @return parsedPartitionDirectoryPath
   */
  def parseRawDataAndWriteToPartitionDir(tempDirPath: Path): Path = {
    logger.info(s"${FORMATTER}get raw Data and applying the " +
      s"parsing logic and saving to the parsed directory")
    logger.info(s"${FORMATTER}The temporary directory ${tempDir}")
    // The CSV header gives the initial column names, and every column is later cast to string, so
    // the types that were inferred are thrown away.
    val rawDataDf = spark.read.format(CSV_FORMAT)
      .option(HEADER,HEADER_VALUE)
      .option(INFERSCHEMA,INFERSCHEMA_VALUE)
      .load(tempDirPath.toString)
    //Rename header to lowercase
    val parsedDf = rawDataDf.toDF(rawDataDf.columns map(_.toLowerCase): _*)

    //Parsed df conversion to string
    val finalDfNoTimestamp = parsedDf.select(parsedDf.columns.map(c =>col(c).cast(StringType)): _*)
    logger.info(s"${FORMATTER}The parsed directory and table details ${parsedDir}")
    val finalDfTimestamp = finalDfNoTimestamp.withColumn(TIMESTAMP, current_timestamp())  //Add Timestamp field

    // parsedDir holds "directory:table", e.g. "/data/parsed:fs_parsed" gives index 0 for the
    // partition root and index 1 for the Hive table name.
    val parsedDirTab = parsedDir.split(":")
    // toDF renames by position, so the CSV must have exactly twelve columns in this order; the
    // thirteenth name covers the timestamp column that was just added.
    val list = List(PATH, REPLICATION, MODIFICATION_TIME, ACCESS_TIME, PREFFERED_BLOCK_SIZE, BLOCKS_COUNT, FILE_SIZE, NSQUOTA, DSQUOTA, PERMISSION, USER_NAME, GROUP_NAME,TIMESTAMP)
    val finalDf = finalDfTimestamp.toDF(list: _*)

    // The count starts its own Spark job, and its only use is the accumulator record below.
    val finalDFCount = finalDf.count()

    //HdfsUtil function call for getting partition directory
    val partitionedParsedDirPath = HdfsUtils.getHivePartitionDirectory(parsedDirTab(0),clusterId)
    var partitionExists = false
    logger.info(s"${FORMATTER}the parsed partitiondirectory path before validatiing $partitionedParsedDirPath")
    // Both branches write the same data; only a newly created directory also gets an ALTER
    // partition query, with <tab>, <clsid>, <partm> and <loc> filled from the table name, cluster
    // id, month string and partition path.
    if(fs.exists(partitionedParsedDirPath)){
      logger.info(s"${FORMATTER}checking if the parsed partitiondirectory exsists $partitionedParsedDirPath")
      partitionExists = true
      finalDf.coalesce(PREFERRED_COALESCE_FACTOR)
        .write
        .mode(PREFERRED_MODE)
        .format(PARQUET_FORMAT)
        .save(partitionedParsedDirPath.toString)
    }else{
      logger.info(s"${FORMATTER}if partitio9n does not exists it is getting created here $partitionedParsedDirPath")
      partitionExists = false
      logger.info(s"${FORMATTER}creating partitionedParsedDirPath $partitionedParsedDirPath")
      HdfsUtils.createDir(partitionedParsedDirPath)
      finalDf.coalesce(PREFERRED_COALESCE_FACTOR)
        .write
        .mode(PREFERRED_MODE)
        .format(PARQUET_FORMAT)
        .save(partitionedParsedDirPath.toString)
      val partitionMonth = HiveUtils.getMonthOfYearForPartition()
      val partitionQuery = ADD_PARTITION_QUERY_PH.replaceAll("<tab>",parsedDirTab(1))
        .replaceAll("<clsid>",clusterId)
        .replaceAll("<partm>",partitionMonth)
        .replaceAll("<loc>",partitionedParsedDirPath.toString)
      logger.info(s"${FORMATTER}Runing alter command $partitionQuery")
      spark.sql(partitionQuery)
    }

    logger.info(s"${FORMATTER}The parsed directory $partitionedParsedDirPath")
    //Write to Accumulator
    acc.add(s"$clusterId|")
    acc.add(s"$finalDFCount|")
    acc.add(s"NA|")
    acc.add(s"NA|")
    acc.add(s"NA|")
    acc.add(s"NA|")
    acc.add(s"${control_type} $feedName|")
    logger.info(s"${FORMATTER}The accumulator ${acc.value}")
    partitionedParsedDirPath
  }

  /**
   * Get data from temporary directory and apply Threshold logic and write to final directory
   */
  def enrichParsedDataAndWriteToPartitionDir(parsedPartitionDirPath: Path): Unit = {
    //Takes latest time stamp records from a hdfs dir
    logger.info(s"${FORMATTER}The parsed idr path being used in the enrichment method is $parsedPartitionDirPath")
    logger.info(s"${FORMATTER}the parameters used in the enrichment are $PARQUET_FORMAT,$PARQUET_FORMAT,$HEADER_VALUE,$INFERSCHEMA,$INFERSCHEMA_VALUE,$parsedPartitionDirPath")
    // Rows are grouped by an identifier, item 2 of PATH split on "/", so "/data/sales/f" gives
    // "sales", and rows without one are dropped. Sizes are divided by 1048576 and rounded to 2
    // places, e.g. 3145728 bytes gives 3.0 MB. The file count keeps only non-zero-size rows whose
    // path contains the identifier, and an identifier with only empty files drops out at the inner
    // join.
    val parsedDataDfAll = spark.read.format(PARQUET_FORMAT)
      .option(HEADER,HEADER_VALUE)
      .option(INFERSCHEMA,INFERSCHEMA_VALUE)
      .load(parsedPartitionDirPath.toString)
      // Keeps only the newest snapshot: the max timestamp Row prints as its value in brackets, and
      // the brackets are stripped so it can be compared with the column.
      val parsedDataDf = parsedDataDfAll.where(parsedDataDfAll(TIMESTAMP) === parsedDataDfAll.agg(max(TIMESTAMP)).head().toString()
        .replace("[", "").replace("]", ""))

    //Identifier is the third segment of the path
    val df2 = parsedDataDf.withColumn(IDENTIFIER, split(col(PATH), "/").getItem(2)).na.drop(Seq(IDENTIFIER))

    //Calculates total size, avg size, min size, max size in MB and userlist of files for each identifier
    val df3 =df2.groupBy(IDENTIFIER)
      .agg((round(sum(FILE_SIZE)/1048576,2)).as(OVERALL_FILE_SIZE_MB)
        ,(round(avg(FILE_SIZE)/1048576,2)).as(AVG_FILE_SIZE_MB)
        ,(round(min(FILE_SIZE)/1048576,2)).as(MIN_FILE_SIZE_MB)
        ,(round(max(FILE_SIZE)/1048576,2)).as(MAX_FILE_SIZE_MB)
        ,collect_set(USER_NAME).as(USER_NAME_LIST))

    //joining again with the same dataframe for getting file count
    val df4 = df2.join(df3, IDENTIFIER)

    //Check if the path contains the identifier and then group by identifier
    val df6 = df4.filter(col(PATH).contains(col(IDENTIFIER))).filter(col(FILE_SIZE) =!= 0).groupBy(IDENTIFIER).agg(count(IDENTIFIER).as(FILE_COUNT))

    //Join df6 and df4
    val df7 = df4.join(df6, IDENTIFIER)

    //Loading properties file to get TH_FLAG_FILE_COUNT_VAL and TH_FLAG_AVG_FILE_SIZE_MB
    val properties: Properties = new Properties()
    // The properties file must define TH_FLAG_FILE_COUNT_VAL and TH_FLAG_AVG_FILE_SIZE_MB; both
    // are read as strings and compared inside Spark expressions.
    val inStream = HdfsUtils.getPropertiesFromFile(properties_file_path)
    properties.load(inStream)
    inStream.close()

    // The joins repeat the group totals on every file row, and selecting only group-level columns
    // with dropDuplicates cuts this to one row per identifier and timestamp.
    val df8=df7.select(IDENTIFIER, USER_NAME_LIST, OVERALL_FILE_SIZE_MB, AVG_FILE_SIZE_MB, MIN_FILE_SIZE_MB, MAX_FILE_SIZE_MB, FILE_COUNT, TIMESTAMP).dropDuplicates()
    // With a count threshold of 1000, an identifier with 1500 files gets TH_FLAG; the same goes
    // for an average size below the size threshold. Otherwise the row gets DEFAULT_FLAG.
    val df9 = df8.withColumn(TH_FLAG_FILE_COUNT, when(col(FILE_COUNT) > properties.getProperty("TH_FLAG_FILE_COUNT_VAL"), TH_FLAG).otherwise(DEFAULT_FLAG))
      .withColumn(TH_FLAG_AVG_FILE_SIZE, when(col(AVG_FILE_SIZE_MB) < properties.getProperty("TH_FLAG_AVG_FILE_SIZE_MB"), TH_FLAG).otherwise(DEFAULT_FLAG))

    //cast the user name list to string
    val finalDF = df9.withColumn(USER_NAME_LIST, col(USER_NAME_LIST).cast(StringType))
    // Same "directory:table" format as parsedDir; a value without a colon fails when index 1 is
    // read.
    val enrichedDirTab = enrichedDir.split(":")
    logger.info(s"${FORMATTER}the enrichment directory ${enrichedDirTab(0)} and table name ${enrichedDirTab(1)}")
    //Getting the partition directory
    val partitionedEnrichedDirPath = HdfsUtils.getHivePartitionDirectory(enrichedDirTab(0),clusterId)
    logger.info(s"${FORMATTER}the partioned enriched directory path need to be checked here $partitionedEnrichedDirPath")
    var enrichedPartitionExsists = false
    // This repeats the parsed-step pattern: write in both cases, and register the Hive partition
    // only when the directory was newly created.
    if(fs.exists(partitionedEnrichedDirPath)){
      logger.info(s"${FORMATTER}checking if the enriched partition directory is existing or not $partitionedEnrichedDirPath")
      enrichedPartitionExsists = true
      finalDF.coalesce(PREFERRED_COALESCE_FACTOR)
        .write
        .mode(PREFERRED_MODE)
        .format(PARQUET_FORMAT)
        .save(partitionedEnrichedDirPath.toString)
    }else{
      logger.info(s"${FORMATTER}if the enriched partition directory is not existing it is created here  $partitionedEnrichedDirPath")
      HdfsUtils.createDir(partitionedEnrichedDirPath)
      enrichedPartitionExsists = false
      finalDF.coalesce(PREFERRED_COALESCE_FACTOR)
        .write
        .mode(PREFERRED_MODE)
        .format(PARQUET_FORMAT)
        .save(partitionedEnrichedDirPath.toString)
      val partitionMonth = HiveUtils.getMonthOfYearForPartition()
      val enrichedQuery = ADD_PARTITION_QUERY_PH.replaceAll("<tab>",enrichedDirTab(1))
        .replaceAll("<clsid>",clusterId)
        .replaceAll("<partm>",partitionMonth)
        .replaceAll("<loc>",partitionedEnrichedDirPath.toString)
      logger.info(s"${FORMATTER}Runing alter command $enrichedQuery")
      spark.sql(enrichedQuery)
    }
  }

  /**
   * Left as ???, so any call throws NotImplementedError; apply never calls it.
   */
  def getThresholdRecordsFromRawData(commands: String): DataFrame = ???

  /**
    * Runs Feed
    */
  def apply(): Unit = {
    // Both checks return true or throw, so in practice this condition only gates on exceptions.
    // The file count comes from tempDir's content summary, and if it is zero the feed fails with
    // PathDoesNotExist.
    if (validateFeedEntry(feedEntry) && deleteSuccessControlFile(successControlDirPath,feedName))
      if(fs.getContentSummary(new Path(tempDir)).getFileCount > 0) {
        val tempDirPath = getRawDataFromRestCallAndWriteToTempDir() //step 1
        logger.info(s"${FORMATTER}Second call in apply")
        val parsedPartitionDirPath = parseRawDataAndWriteToPartitionDir(tempDirPath) //step2
        logger.info(s"${FORMATTER}third call in apply")
        enrichParsedDataAndWriteToPartitionDir(parsedPartitionDirPath) //step 3
      }
      else throw PathDoesNotExist(s"FS IMAGE file does not exists for feed " + feedName + ".")
    else throw InvalidConfigEntryException(s"Missing values in feed config file for feed " + feedName + ".")
  }
}
