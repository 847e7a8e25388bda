/*
 * Fetches YARN job history with a shell command run on the driver after a keytab login, lands the
 * output in HDFS and turns it into partitioned parquet tables with Spark. apply drives the order:
 * validate the feed entry and clear the old success marker, fetch raw data into tempDir, parse it
 * into twelve-field job records joined with a per-job file count, then add threshold usage flags
 * and write the enriched copy. Each stage hands the next the HDFS path it wrote. Parsing also
 * appends a pipe-delimited control record to the shared accumulator, and each stage registers a
 * Hive partition when it creates a new partition directory.
 */
package com.bt.haas.zither.feeds

import java.util.Properties

import com.bt.haas.zither.components.Feed
import com.bt.haas.zither.config.{ApplicationConfig, FeedConfig}
import com.bt.haas.zither.constants.{ApplicationConstants, FeedConstants}
import com.bt.haas.zither.exceptions.{InvalidApplicationArgumentException, InvalidConfigEntryException}
import com.bt.haas.zither.utils.{FeedUtils, HdfsUtils, HiveUtils}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.hadoop.mapred.JobClient
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import scala.collection.mutable.MutableList
import scala.collection.parallel.ForkJoinTaskSupport
import scala.concurrent.forkjoin.ForkJoinPool
import scala.sys.process._

/**
 * One row per derived job id with its file count. toDF turns the field names into column names, so
 * job_id_en must match the column named by FeedConstants.JOB_ID_EN or the join on that key cannot
 * find it on this side.
 */
case class finalDfList(job_id_en: String, files_produced: Long)
/**
 * Field order matches the positions 0 to 11 of each split raw line. Every field is a String, so
 * the numeric counts are cast before the threshold comparisons in the enrichment step.
 */
case class job_history_html_schema(submit_time: String, start_time: String, finish_time: String, job_id: String, job_name: String, cad_user: String, queue_name: String, job_state: String, maps_total: String, maps_completed: String, reduces_total: String, reduces_completed: String)
/**
 * Every configuration field below is read with Option.get while the object is being built, so a
 * missing key throws NoSuchElementException before validateFeedEntry ever runs.
 */
class YarnJobHistory(feedName: String, feedEntry: Map[String, String])
    extends Feed {

  import ApplicationConfig._

  logger.info(
    s"${ApplicationConstants.FORMATTER}Defining the variables and methods of the method trait...")
  override var successControlDirPath: String = feedEntry
    .get(FeedConstants.SUCCESS_CTRL_DIR)
    .get
  override var clusterId: String =
    feedEntry.get(FeedConstants.CLUSTER_ID).get
  override var tempDir: String = feedEntry.get(FeedConstants.TEMP_DIR).get
  override var parsedDir: String = feedEntry.get(FeedConstants.PARSED_DIR).get
  override var enrichedDir: String = feedEntry.get(FeedConstants.EN_DIR).get
  override var cmdPlaceholder: String =
    feedEntry.get(FeedConstants.CMD_TEMPLATE).get

  /**
    * This method deletes the success control file of the feed.
    *
    * @param directoryPath Path of the directory where the control file is located at.
    * @param feedName      Name of the feed the control file belongs to.
    * @return true once the file has been deleted or found to be missing.
    */
  override def deleteSuccessControlFile(directoryPath: String,
                                        feedName: String): Boolean = {
    logger.info(s"${ApplicationConstants.FORMATTER}Deleting success control file...")
    // The marker name is built from the feed name, e.g. directory "/ctl" and feed "yarn" give
    // "/ctl/_yarn_SUCCESS".
    val filePath: String = s"$directoryPath/_${feedName}_SUCCESS"
    if (fs.exists(new Path(filePath))) {
      logger.info(s"${ApplicationConstants.FORMATTER}Deleted: ${filePath}")
      // Deletes non-recursively and ignores the returned flag, so both branches return true and
      // the caller's check depends only on validation.
      fs.delete(new Path(filePath), false)
      true
    } else {
      logger.info(s"${ApplicationConstants.FORMATTER}Success control file ${filePath} does not exist.")
      true
    }
  }

  /**
    * This method validates the feed entry map.
    *
    * @param entry Map of string key value pair that provides feed name and the values associated with the feed.
    * @return true when the entry is valid, otherwise an InvalidApplicationArgumentException is thrown.
    */
  override def validateFeedEntry(entry: Map[String, String]): Boolean = {
    logger.info(s"${ApplicationConstants.FORMATTER}validating the Feed entry...")
    var flag: Boolean = true
    // Matches only a value that is exactly one space; other blank strings pass. A null value does
    // not trip this test, because comparing null with " " is simply false.
    if (entry.values.exists(_ == " ")) {
      flag = false
      throw new InvalidApplicationArgumentException(
        s"Application argument value ${entry} is empty with space.")

    } else if (entry.isEmpty) {
      flag = false
      throw new InvalidApplicationArgumentException(
        s"Application argument value ${entry} is empty.")

    } else if (entry.values.exists(_ == null)) {
      flag = false
      throw new InvalidApplicationArgumentException(
        s"Application argument value ${entry} is null.")

    } else {
      flag = true
    }
    flag
  }

  /**
    * This method runs the rest command built from the placeholder after a keytab login and
    * moves the resulting local file to the temp directory in HDFS.
    */
  override def getRawDataFromRestCallAndWriteToTempDir(): Path = {
    logger.info(
      s"${ApplicationConstants.FORMATTER}get raw Data from rest call and writing to temp directory")
    val cmd: String = FeedUtils.getRestCommandFromPlaceholder(cmdPlaceholder)
    // keytab_file_path holds comma-separated entries; the three index constants choose the
    // directory, the file name and the principal from the same split.
    val keytabFilePath: String = FeedConfig.keytab_file_path
      .toString()
      .split(",")(FeedConstants.KEYTAB_FILE_PATH_INDEX)
    val keyTabFileName: String = FeedConfig.keytab_file_path
      .toString()
      .split(",")(FeedConstants.KEYTAB_FILE_NAME_INDEX)
    val keyTabPrinciple: String = FeedConfig.keytab_file_path
      .toString()
      .split(",")(FeedConstants.KEYTAB_PRINCIPLE_INDEX)

    // Order matters: create ./zither, copy the keytab into it, kinit with it, then run the fetch
    // command. Each !! throws on a non-zero exit, which stops the chain, and the finally block
    // removes ./zither and the local keytab copy on success and failure alike.
    try {
      "mkdir -p zither" !!

      val localCopyKeyTabCommand: String = s"hadoop fs -get ${keytabFilePath}/${keyTabFileName} ./zither/"
      localCopyKeyTabCommand !!

      logger.info(
        s"${ApplicationConstants.FORMATTER}Keytab command before execution")

      val keytabRenew: String =
        s"kinit -kt ./zither/${keyTabFileName} ${keyTabPrinciple}"
      keytabRenew !!

      logger.info(
        s"${ApplicationConstants.FORMATTER}Keytab command executed")

      // The command's standard output is discarded; the command is expected to write its own local
      // file, which the next steps move.
      cmd !!
    } finally {
      val deleteKeyTab: String = s"rm -rf ./zither"
      deleteKeyTab !!
    }

    // The local file name is the fifth "/"-separated piece of the command, e.g. "x /p/q/r/out.txt"
    // splits into "x ", "p", "q", "r", "out.txt" and yields "out.txt". A command with fewer than
    // five pieces throws ArrayIndexOutOfBoundsException.
    val tempLocalFile: String = cmd.split("/")(4)
    logger.info(
      s"${ApplicationConstants.FORMATTER}Finding local temp filepath ${tempLocalFile}")
    val moveToHdfsCmd: String =
      // -moveFromLocal removes the local file once it is copied, and -f lets it replace a file of
      // the same name already in tempDir.
      s"hadoop fs -moveFromLocal -f ${tempLocalFile} ${tempDir}"
    logger.info(
      s"${ApplicationConstants.FORMATTER}moving to hdfs ${moveToHdfsCmd}")

    moveToHdfsCmd !!

    logger.info(
      s"${ApplicationConstants.FORMATTER}Moved raw file from local to hdfs")

    /*This method will return the directory where the resultant string will be placed.*/
    logger.info(
      s"${ApplicationConstants.FORMATTER}Returning temDirpath ${tempDir}")
    new Path(tempDir)

  }

  /**
    * This method parses the raw response lines into job history records, adds the count of files produced
    * per job and writes the new records to the parsed partition directory.
    *
    * @param tempDirPath directory holding the raw response from the rest api call.
    * @return the parsed partition directory path.
    */
  override def parseRawDataAndWriteToPartitionDir(tempDirPath: Path): Path = {

    logger.info(
      s"${ApplicationConstants.FORMATTER}get raw Data and applying the parsing logic and saving to the parsed directory")
    logger.info(
      s"${ApplicationConstants.FORMATTER}The temporary directory ${tempDir}")
    val rawData: org.apache.spark.sql.Dataset[String] =
      spark.read.textFile(tempDirPath.toString)
    val sqlContext = spark.sqlContext
    import sqlContext.implicits._
    // Only lines starting with "[" are kept. For a line ["1","2",…,"12"], the substring leaves
    // "1","2",…,"12" and any remaining "]" characters are removed.
    val rawToParse = rawData
      .filter(line => line.startsWith("[")) /*Filter the lines which start with [ in the raw string.*/
      .map(line => line.substring(
          1,
          line.length - 1)) /*The first map drops the first and last characters, the second removes the remaining ] characters.*/
      .map(line => line.replaceAll("\\]", ""))
    val dataset: org.apache.spark.sql.Dataset[Array[String]] =
      // A plain comma split, so a field value containing a comma shifts every later column.
      rawToParse.map(_.split(
            ",")) /*Each row is split with , as dleimiter to get the individual rows in string array format.*/
    // Each row must yield at least twelve pieces, each at least two characters long, or the
    // substring and index calls fail the task; pieces past the twelfth are ignored. Stripping one
    // character from each end turns "\"7\"" into 7.
    val parsedData: org.apache.spark.sql.Dataset[(String,
                                                  String,
                                                  String,
                                                  String,
                                                  String,
                                                  String,
                                                  String,
                                                  String,
                                                  String,
                                                  String,
                                                  String,
                                                  String)] = dataset.map(
      x =>
        /*In this map function the array are converted into tuple and unwanted quotes are removed as part of substring function.*/
        (x(0).substring(1, x(0).length - 1),
         x(1).substring(1, x(1).length - 1),
         x(2).substring(1, x(2).length - 1),
         x(3).substring(1, x(3).length - 1),
         x(4).substring(1, x(4).length - 1),
         x(5).substring(1, x(5).length - 1),
         x(6).substring(1, x(6).length - 1),
         x(7).substring(1, x(7).length - 1),
         x(8).substring(1, x(8).length - 1),
         x(9).substring(1, x(9).length - 1),
         x(10).substring(1, x(10).length - 1),
         x(11).substring(1, x(11).length - 1)))
    val parsedDataDf: DataFrame =
      parsedData.map(
        x =>
          job_history_html_schema(
            x._1,
            x._2,
            x._3,
            x._4,
            x._5,
            x._6,
            x._7,
            x._8,
            x._9,
            x._10,
            x._11,
            x._12)) /*The Tuple are converted into dataframe using a pre-defined case class/schema*/
      .toDF()

    // Adds the derived job id column by applying FeedUtils.getJobId to the original job id; both
    // ids are kept until enrichment drops the original.
    val finalDfNoTimestamp: DataFrame = parsedDataDf.withColumn(
      FeedConstants.JOB_ID_EN,
      FeedUtils.getJobId apply col(FeedConstants.JOB_ID))

    // All derived ids are collected to the driver. mkString on a one-column Row gives that value
    // as text, with a null id becoming "null".
    val jobsIds: List[org.apache.spark.sql.Row] = finalDfNoTimestamp
      .select(FeedConstants.JOB_ID_EN)
      .collect()
      .toList
    var buffer: scala.collection.mutable.ListBuffer[String] =
      scala.collection.mutable.ListBuffer.empty[String]
    jobsIds.foreach(id => buffer += id.mkString)
    var counter: Int = 0
    // The pool size set below limits how many getFileCount calls run at once against the single
    // shared JobClient.
    val parallelJobIdList: scala.collection.parallel.mutable.ParSeq[String] =
      buffer.par
    val filesProducedList = MutableList[finalDfList]()
    // Uses Spark's Hadoop configuration so the JobClient reaches the same cluster the session runs
    // against.
    val conf: Configuration = spark.sparkContext.hadoopConfiguration
    val jobClient: JobClient = new JobClient(conf)
    parallelJobIdList.tasksupport = new ForkJoinTaskSupport(
      new ForkJoinPool(FeedConstants.FORK_JOIN_POOL_CONSTANT))
    // Each count is fetched outside the lock; only the append and the counter update hold it,
    // because MutableList is not thread-safe. A GC is requested every COUNTER_VALUE appends.
    // Results arrive in no fixed order, which the key join below does not need, and a repeated id
    // adds a repeated row.
    parallelJobIdList.foreach(id => {
      val fileCount = FeedUtils.getFileCount(id, jobClient)
      filesProducedList.synchronized {
        filesProducedList += finalDfList(id, fileCount)
        counter += 1
        if (counter == FeedConstants.COUNTER_VALUE) {
          System.gc()
          counter = 0
        }
      }
    })

    logger.info(
      s"${ApplicationConstants.FORMATTER}The filebuffer count ${filesProducedList.length}")
    val filesProducedDf = filesProducedList.toList.toDF()
    logger.info(
      s"${ApplicationConstants.FORMATTER}The dataframe count ${filesProducedDf.count}")

    // Inner join on the derived id keeps only jobs that have a count row and adds files_produced;
    // the key appears once in the result.
    val finalDfWithEnJobId =
      finalDfNoTimestamp.join(filesProducedDf, FeedConstants.JOB_ID_EN)
    logger.info(
      s"${ApplicationConstants.FORMATTER}The dataframe count ${finalDfWithEnJobId.count}")

    var finalDFCount: Long = 0L
    logger.info(
      s"${ApplicationConstants.FORMATTER}The parsed directory and table details ${parsedDir}")
    // parsedDir is "directory:table"; index 0 locates the partition, and index 1 is used only when
    // a new Hive partition is registered.
    val parsed_dir_tab: Array[String] = parsedDir.split(":")
    val partitionedParsedDirPath: Path =
      HdfsUtils getHivePartitionDirectory (parsed_dir_tab(0), clusterId)
    var partitionExists: Boolean = false
    logger.info(
      s"${ApplicationConstants.FORMATTER}the parsed partitiondirectory path before validatiing ${partitionedParsedDirPath}")

    // When the partition already exists, stored rows are read back without their timestamp and a
    // left-anti join keeps only jobs whose derived id is not stored yet, so already recorded jobs
    // are not written again by this run.
    if (fs.exists(partitionedParsedDirPath)) {
      logger.info(
        s"${ApplicationConstants.FORMATTER}checking if the parsed partitiondirectory exsists ${partitionedParsedDirPath}")
      partitionExists = true
      val readDfExistingData = spark.read
        .format(ApplicationConstants.PARQUET_FORMAT)
        .option(ApplicationConstants.HEADER, ApplicationConstants.HEADER_VALUE)
        .option(ApplicationConstants.INFERSCHEMA,
                ApplicationConstants.INFERSCHEMA_VALUE)
        .load(partitionedParsedDirPath.toString)

      val readDfExistingDataRemoveTimestamp =
        readDfExistingData.drop(FeedConstants.TIMESTAMP)

      val joinDf = finalDfWithEnJobId.join(
        readDfExistingDataRemoveTimestamp,
        finalDfWithEnJobId(FeedConstants.JOB_ID_EN) === readDfExistingDataRemoveTimestamp(
          FeedConstants.JOB_ID_EN),
        FeedConstants.LEFT_ANTI)

      val finalDF = joinDf.withColumn(FeedConstants.TIMESTAMP,
                                      current_timestamp())
      // The count is taken before the write and reported through the accumulator, not used for the
      // write itself.
      finalDFCount = finalDF.count()

      finalDF
        .coalesce(ApplicationConstants.PREFERRED_COALESCE_FACTOR)
        .write
        .mode(ApplicationConstants.PREFERRED_MODE)
        .format(ApplicationConstants.PARQUET_FORMAT)
        .save(partitionedParsedDirPath.toString)

    } else {
      logger.info(
        s"${ApplicationConstants.FORMATTER}if partitio9n does not exists it is getting created here ${partitionedParsedDirPath}")
      // A new partition receives every joined row and is then registered in Hive.
      partitionExists = false
      logger.info(
        s"${ApplicationConstants.FORMATTER}creating partitionedParsedDirPath ${partitionedParsedDirPath}")
      HdfsUtils createDir (partitionedParsedDirPath)
      val finalDF =
        finalDfWithEnJobId.withColumn(FeedConstants.TIMESTAMP,
                                      current_timestamp())
      finalDFCount = finalDF.count()
      finalDF
        .coalesce(ApplicationConstants.PREFERRED_COALESCE_FACTOR)
        .write
        .mode(ApplicationConstants.PREFERRED_MODE)
        .format(ApplicationConstants.PARQUET_FORMAT)
        .save(partitionedParsedDirPath.toString)

      val partitionMonth: String = HiveUtils.getMonthOfYearForPartition
      // replaceAll treats its first argument as a regex and its replacement as a pattern, so a
      // table name, cluster id or path containing "$" or "\" would change the substituted text.
      val partitionQuery: String = FeedConstants.ADD_PARTITION_QUERY_PH
        .replaceAll("<tab>", parsed_dir_tab(1))
        .replaceAll("<clsid>", clusterId)
        .replaceAll("<partm>", partitionMonth)
        .replaceAll("<loc>", partitionedParsedDirPath.toString)

      logger.info(
        s"${ApplicationConstants.FORMATTER}Runing alter command ${partitionQuery}")
      spark.sql(partitionQuery)
    }

    logger.info(
      s"${ApplicationConstants.FORMATTER}The parsed directory ${partitionedParsedDirPath}")
    // Appends seven pipe-terminated pieces in order: cluster id, count of rows written by this
    // run, four NA placeholders, then control type and feed name; e.g. cluster "c1" and 5 rows
    // begin "c1|5|NA|NA|NA|NA|".
    acc.add(clusterId + "|")
    acc.add(finalDFCount.toString() + "|")
    acc.add("NA|")
    acc.add("NA|")
    acc.add("NA|")
    acc.add("NA|")
    acc.add(control_type + " " + feedName + "|")
    logger.info(
      s"${ApplicationConstants.FORMATTER}The accumulator ${acc.value}")
    // The caller gets the whole partition directory, so enrichment sees rows from earlier runs as
    // well as the new ones.
    partitionedParsedDirPath
  }

  /**
    * This method adds usage flag columns based on the threshold properties and replaces the job id
    * with the enriched job id.
    *
    * @param parsedPartitionDirPath parsed data with proper schema is passed as input to this method.
    */
  override def enrichParsedDataAndWriteToPartitionDir(
      parsedPartitionDirPath: Path): Unit = {

    logger.info(
      s"${ApplicationConstants.FORMATTER}The parsed idr path being used in the enrichment method is ${parsedPartitionDirPath}")
    logger.info(
      s"${ApplicationConstants.FORMATTER}the parameters used in the enrichment are ${ApplicationConstants.PARQUET_FORMAT},${ApplicationConstants.PARQUET_FORMAT},${ApplicationConstants.HEADER_VALUE},${ApplicationConstants.INFERSCHEMA},${ApplicationConstants.INFERSCHEMA_VALUE},${parsedPartitionDirPath}")
    // Reads every row of the parsed partition, not only the rows written by the current run.
    val parsedDataDf = spark.read
      .format(ApplicationConstants.PARQUET_FORMAT)
      .option(ApplicationConstants.HEADER, ApplicationConstants.HEADER_VALUE)
      .option(ApplicationConstants.INFERSCHEMA,
              ApplicationConstants.INFERSCHEMA_VALUE)
      .load(parsedPartitionDirPath.toString)

    val properties = new Properties()
    // Threshold values come from a properties file in HDFS; the stream is closed right after load.
    val inStream =
      HdfsUtils.getPropertiesFromFile(FeedConfig.properties_file_path)
    properties.load(inStream)
    inStream.close()

    // Each flag is TH_FLAG only when the value is greater than its property, e.g. maps_completed
    // "120" against "100". A missing property, or a count that cannot be cast, gives a null
    // comparison and so DEFAULT_FLAG. files_produced is already a Long and is not cast.
    val flagColumnDf = parsedDataDf
      .withColumn(
        FeedConstants.USAGE_FLAG_MAP,
        when(col(FeedConstants.MAPS_COMPLETED).cast("long") > properties.getProperty(
               "TH_MAPS_COMPLETED_FLAG_VAL"),
             FeedConstants.TH_FLAG)
          .otherwise(FeedConstants.DEFAULT_FLAG))
      .withColumn(
        FeedConstants.USAGE_FLAG_REDUCER,
        when(col(FeedConstants.REDUCES_COMPLETED).cast("long") > properties.getProperty(
               "TH_REDUCES_COMPLETED_FLAG_VAL"),
             FeedConstants.TH_FLAG)
          .otherwise(FeedConstants.DEFAULT_FLAG))
      .withColumn(
        FeedConstants.USAGE_FLAG_FILES_PRODUCED,
        when(col(FeedConstants.FILES_PRODUCED) > properties.getProperty(
               "TH_FILES_PRODUCED_FLAG_VAL"),
             FeedConstants.TH_FLAG)
          .otherwise(FeedConstants.DEFAULT_FLAG))

    // Dropping old job id
    val finalDfWithEnJobId = flagColumnDf.drop(FeedConstants.JOB_ID)

    // After the original id is dropped, the derived id takes the JOB_ID name, so the enriched
    // table keeps the original column name with the derived value.
    val enrichedDf =
      finalDfWithEnJobId.withColumnRenamed(FeedConstants.JOB_ID_EN,
                                           FeedConstants.JOB_ID)

    // Same "directory:table" layout as parsedDir; index 1 is needed here for the log even when the
    // partition exists.
    val enriched_dir_tab: Array[String] = enrichedDir.split(":")

    logger.info(
      s"${ApplicationConstants.FORMATTER}the enrichment directory ${enriched_dir_tab(0)} and table name ${enriched_dir_tab(
        1)}")
    val partitionedEnrichedDirPath: Path = HdfsUtils.getHivePartitionDirectory(
      enriched_dir_tab(0),
      clusterId)

    logger.info(
      s"${ApplicationConstants.FORMATTER}the partioned enriched directory path need to be checked here ${partitionedEnrichedDirPath}")

    var enrichedPartitionExsists: Boolean = false
    // Both branches overwrite the partition with the full enriched set built from the parsed
    // partition; only the new-directory branch registers it in Hive.
    if (fs.exists(partitionedEnrichedDirPath)) {
      logger.info(
        s"${ApplicationConstants.FORMATTER}checking if the enriched partition directory is existing or not ${partitionedEnrichedDirPath}")
      enrichedPartitionExsists = true
      enrichedDf
        .coalesce(ApplicationConstants.PREFERRED_COALESCE_FACTOR)
        .write
        .mode(ApplicationConstants.OVERWRITE_MODE)
        .format(ApplicationConstants.PARQUET_FORMAT)
        .save(partitionedEnrichedDirPath.toString)
    } else {
      logger.info(
        s"${ApplicationConstants.FORMATTER}if the enriched partition directory is not existing it is created here  ${partitionedEnrichedDirPath}")
      HdfsUtils.createDir(partitionedEnrichedDirPath)
      enrichedPartitionExsists = false
      enrichedDf
        .coalesce(ApplicationConstants.PREFERRED_COALESCE_FACTOR)
        .write
        .mode(ApplicationConstants.OVERWRITE_MODE)
        .format(ApplicationConstants.PARQUET_FORMAT)
        .save(partitionedEnrichedDirPath.toString)

      val partitionMonth: String = HiveUtils.getMonthOfYearForPartition
      val enrichedQuery: String = FeedConstants.ADD_PARTITION_QUERY_PH
        .replaceAll("<tab>", enriched_dir_tab(1))
        .replaceAll("<clsid>", clusterId)
        .replaceAll("<partm>", partitionMonth)
        .replaceAll("<loc>", partitionedEnrichedDirPath.toString)

      logger.info(
        s"${ApplicationConstants.FORMATTER}Runing alter command ${enrichedQuery}")

      spark.sql(enrichedQuery)
    }
  }

  override def getThresholdRecordsFromRawData(
      commands: String): DataFrame = ???

  /**
   * The && short-circuits, so the previous success marker is deleted only after validation passes,
   * and both happen before any fetch. The three stages then run in order, each taking the path the
   * one before it returned.
   */
  def apply() {

    if (!(validateFeedEntry(feedEntry) && deleteSuccessControlFile(
          successControlDirPath,
          feedName))) throw new InvalidConfigEntryException(
      s"Missing values in feed config file for feed ${feedName}.")
    val tempDirPath: Path = getRawDataFromRestCallAndWriteToTempDir()
    logger.info(
      s"${ApplicationConstants.FORMATTER}Second call in apply")
    val parsedPartitionDirPath: Path = parseRawDataAndWriteToPartitionDir(
      tempDirPath)
    logger.info(
      s"${ApplicationConstants.FORMATTER}third call in apply")
    enrichParsedDataAndWriteToPartitionDir(parsedPartitionDirPath)
  }
}
