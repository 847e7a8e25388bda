/*
 * Pulls a cluster-metrics JSON document through a shell REST command, lands it in HDFS, flattens
 * it into per-cluster Parquet partitions, then writes a threshold-flagged copy of the newest
 * snapshot. apply drives the order: validate the feed entry and clear the success marker, fetch
 * into tempDir, parse tempDir into the parsed partition, then enrich from the Path that parse
 * returns. The directory fields are read once from feedEntry at construction; parsedDir and
 * enrichedDir each hold a "directory:table" pair used both as the write root and in the Hive
 * add-partition statement. The parse step also appends the run's cluster id, row count and feed
 * label to the shared acc accumulator.
 */
package com.bt.haas.zither.feeds

import java.util.Properties

import com.bt.haas.zither.components.Feed
import com.bt.haas.zither.config.ApplicationConfig._
import com.bt.haas.zither.config.FeedConfig
import com.bt.haas.zither.constants.{ ApplicationConstants, FeedConstants }
import com.bt.haas.zither.exceptions.{ InvalidApplicationArgumentException, InvalidConfigEntryException }
import com.bt.haas.zither.utils.{ FeedUtils, HdfsUtils, HiveUtils }
import org.apache.hadoop.fs.Path
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{ ArrayType, StructType }
import org.apache.spark.sql.DataFrame

import scala.sys.process._

class YarnClusterMetrics(
  feedName: String,
  feedEntry: Map[String, String]
) extends Feed {

  logger.info(s"${ApplicationConstants.FORMATTER}Defining the variables and methods of the method trait...")
  /**
   * Each field is read with .get, so a missing key throws NoSuchElementException while the object
   * is being constructed, before validateFeedEntry in apply ever runs.
   */
  var successControlDirPath: String = feedEntry.get(FeedConstants.SUCCESS_CTRL_DIR).get
  var clusterId:             String = feedEntry.get(FeedConstants.CLUSTER_ID).get
  var tempDir:               String = feedEntry.get(FeedConstants.TEMP_DIR).get
  var parsedDir:             String = feedEntry.get(FeedConstants.PARSED_DIR).get
  var enrichedDir:           String = feedEntry.get(FeedConstants.EN_DIR).get
  var cmdPlaceholder:        String = feedEntry.get(FeedConstants.CMD_TEMPLATE).get

  /**
   * Deletes the feed's success control file if present; always returns true.
   */
  def deleteSuccessControlFile(directoryPath: String, feedName: String): Boolean = {
    logger.info(s"${ApplicationConstants.FORMATTER}Deleting success control file...")
    // The marker sits directly in directoryPath, e.g. directoryPath "/ctl" and feedName "f1" give
    // "/ctl/_f1_SUCCESS".
    val filePath: String = s"$directoryPath/_${feedName}_SUCCESS"
    if (fs.exists(new Path(filePath))) {
      logger.info(s"${ApplicationConstants.FORMATTER}Deleted: $filePath")
      // Non-recursive delete; the boolean fs.delete returns is discarded, and the log line above
      // is written before the delete happens.
      fs.delete(new Path(filePath), false)
      true
    } else {
      logger.info(s"${ApplicationConstants.FORMATTER}Success control file $filePath does not exist.")
      true
    }
  }

  /**
   * Throws if the entry is empty or holds a blank (" ") or null value.
   */
  def validateFeedEntry(entry: Map[String, String]): Boolean = {

    logger.info(s"${ApplicationConstants.FORMATTER}validating the Feed entry...")
    // Callers only ever see true or an exception, because each failing check throws before the
    // method returns. Checks run in order: single-space value, empty map, null value. Only the
    // exact string " " is rejected, so "" or "  " pass.
    var flag: Boolean = true
    if (entry.values.exists(_ == " ")) {
      flag = false
      throw InvalidApplicationArgumentException(s"Application argument value $entry is empty with space.")
    }
    if (entry.isEmpty) {
      flag = false
      throw InvalidApplicationArgumentException(s"Application argument value $entry is empty.")
    }
    if (entry.values.exists(_ == null)) {
      flag = false
      throw InvalidApplicationArgumentException(s"Application argument value $entry is null.")
    } else {
      flag = true
    }
    flag
  }

  /**
   * Returns tempDir as a Path; the command's own output is ignored, only the file it leaves
   * locally is used.
   */
  def getRawDataFromRestCallAndWriteToTempDir(): (Path) = {

    logger.info(s"${ApplicationConstants.FORMATTER}get raw Data from rest call and writing to temp directory")

    val cmd: String = FeedUtils.getRestCommandFromPlaceholder(cmdPlaceholder)

    // keytab_file_path is one comma-separated setting; the three index constants pick the HDFS
    // directory, the keytab file name and the principal out of it.
    val keytabFilePath = FeedConfig.keytab_file_path.toString.split(",")(FeedConstants.KEYTAB_FILE_PATH_INDEX)
    val keyTabFileName = FeedConfig.keytab_file_path.toString.split(",")(FeedConstants.KEYTAB_FILE_NAME_INDEX)
    val keyTabPrinciple = FeedConfig.keytab_file_path.toString.split(",")(FeedConstants.KEYTAB_PRINCIPLE_INDEX)

    // Order matters: create the scratch dir, copy the keytab into it from HDFS, get a Kerberos
    // ticket with kinit, then run the REST command under that ticket. `!!` throws on a non-zero
    // exit, so any failed step aborts the rest; the finally removes ./zither and the keytab copy
    // whether or not the commands succeeded.
    try {
      "mkdir -p zither".!!
      s"hadoop fs -get $keytabFilePath/$keyTabFileName ./zither/".!!
      logger.info(s"${ApplicationConstants.FORMATTER}Keytab command before execution")
      s"kinit -kt ./zither/$keyTabFileName $keyTabPrinciple".!!
      logger.info(s"${ApplicationConstants.FORMATTER}Keytab command executed")

      cmd.!!
    } finally "rm -rf ./zither".!!

    // local output file name is the eighth path segment of the command
    val tempLocalPath = cmd.split("/")(7)
    logger.info(s"${ApplicationConstants.FORMATTER}Finding local temp filepath")
    // -f overwrites a same-named file in tempDir, and moveFromLocal removes the local copy once
    // uploaded.
    val moveToHdfsCmd = s"hadoop fs -moveFromLocal -f $tempLocalPath $tempDir"
    logger.info(s"${ApplicationConstants.FORMATTER}moving to hdfs")
    logger.info(s"${ApplicationConstants.FORMATTER}the moveToHdfsCmd   $moveToHdfsCmd")
    moveToHdfsCmd.!!

    logger.info(s"${ApplicationConstants.FORMATTER}Moved raw file from local to hdfs")
    logger.info(s"${ApplicationConstants.FORMATTER}Returning temDirpath $tempDir")

    (new Path(tempDir))
  }

  /**
   * Reads tempDirPath's JSON, flattens it, renames the clusterMetrics_ columns, stamps every row
   * with the current time, writes clusterId's partition under the parsed root and returns that
   * partition path for the enrichment step.
   */
  def parseRawDataAndWriteToPartitionDir(tempDirPath: Path): (Path) = {

    logger.info(s"${ApplicationConstants.FORMATTER}get raw Data and applying the parsing logic and saving to the parsed directory")
    logger.info(s"${ApplicationConstants.FORMATTER}The temporary directory $tempDir")

    //Creating dataframe rawDataDf using temDirPath
    val raw_data_df = spark.read.format(ApplicationConstants.JSON_FORMAT).option("multiline", "true").load(tempDirPath.toString)
    //call flattenMultilineJson method which parses JSON file
    val flatJson = flattenMultiLineJson(raw_data_df)
    // getting the only the required fields as warnings field need to be removed
    val jsonParsedDf = flatJson.drop("warnings")
    //rename the field names as per hive field names standards
    val finalDf = jsonParsedDf.withColumnRenamed("clusterMetrics_activeNodes", FeedConstants.ACTIVE_NODES)
      .withColumnRenamed("clusterMetrics_allocatedMB", FeedConstants.ALLOCATED_MB)
      .withColumnRenamed("clusterMetrics_allocatedVirtualCores", FeedConstants.ALLOCATED_VCORES)
      .withColumnRenamed("clusterMetrics_appsCompleted", FeedConstants.APPS_COMPLETED)
      .withColumnRenamed("clusterMetrics_appsFailed", FeedConstants.APPS_FAILED)
      .withColumnRenamed("clusterMetrics_appsKilled", FeedConstants.APPS_KILLED)
      .withColumnRenamed("clusterMetrics_appsPending", FeedConstants.APPS_PENDING)
      .withColumnRenamed("clusterMetrics_appsRunning", FeedConstants.APPS_RUNNING)
      .withColumnRenamed("clusterMetrics_appsSubmitted", FeedConstants.APPS_SUBMITTED)
      .withColumnRenamed("clusterMetrics_availableMB", FeedConstants.AVAILABLE_MB)
      .withColumnRenamed("clusterMetrics_availableVirtualCores", FeedConstants.AVAILABLE_VCORES)
      .withColumnRenamed("clusterMetrics_containersAllocated", FeedConstants.CONTAINERS_ALLOCATED)
      .withColumnRenamed("clusterMetrics_containersPending", FeedConstants.CONTAINERS_PENDING)
      .withColumnRenamed("clusterMetrics_containersReserved", FeedConstants.CONTAINERS_RESERVED)
      .withColumnRenamed("clusterMetrics_decommissionedNodes", FeedConstants.DECOMMISSIONED_NODES)
      .withColumnRenamed("clusterMetrics_decommissioningNodes", FeedConstants.DECOMMISSIONING_NODES)
      .withColumnRenamed("clusterMetrics_lostNodes", FeedConstants.LOST_NODES)
      .withColumnRenamed("clusterMetrics_rebootedNodes", FeedConstants.REBOOTED_NODES)
      .withColumnRenamed("clusterMetrics_reservedMB", FeedConstants.RESERVED_MB)
      .withColumnRenamed("clusterMetrics_reservedVirtualCores", FeedConstants.RESERVED_VCORES)
      .withColumnRenamed("clusterMetrics_totalMB", FeedConstants.TOTAL_MB)
      .withColumnRenamed("clusterMetrics_totalNodes", FeedConstants.TOTAL_NODES)
      .withColumnRenamed("clusterMetrics_totalVirtualCores", FeedConstants.TOTAL_VCORES)
      .withColumnRenamed("clusterMetrics_unhealthyNodes", FeedConstants.UNHEALTHY_NODES)
      .withColumn(FeedConstants.TIMESTAMP, current_timestamp())

    // parsedDir is "dir:table": index 0 is the HDFS root passed to getHivePartitionDirectory,
    // index 1 the table named in the add-partition statement. Index 1 is only read when the
    // partition is new.
    logger.info(s"${ApplicationConstants.FORMATTER}The parsed directory and table details $parsedDir")

    //record count for the accumulator
    val finalDFCount = finalDf.count()

    // splitting the parsedDir which has parseddir and hive parsed table
    val parsed_dir_tab = parsedDir.split(":")
    // partition directory for the clusterId
    val partitionedParsedDirPath = HdfsUtils.getHivePartitionDirectory(parsed_dir_tab(0), clusterId)

    var partitionExists = false

    logger.info(s"${ApplicationConstants.FORMATTER}the parsed partitiondirectory path before validatiing $partitionedParsedDirPath")

    // Both branches write the same Parquet output; only a directory that did not exist yet is
    // created and registered with Hive, so an existing directory is taken as an already registered
    // partition.
    if (fs.exists(partitionedParsedDirPath)) {
      logger.info(s"${ApplicationConstants.FORMATTER}checking if the parsed partitiondirectory exsists $partitionedParsedDirPath")

      partitionExists = true

      finalDf.coalesce(ApplicationConstants.PREFERRED_COALESCE_FACTOR).write.mode(ApplicationConstants.PREFERRED_MODE).format(ApplicationConstants.PARQUET_FORMAT).save(partitionedParsedDirPath.toString)

    } else {
      logger.info(s"${ApplicationConstants.FORMATTER}if partitio9n does not exists it is getting created here $partitionedParsedDirPath")

      partitionExists = false

      logger.info(s"${ApplicationConstants.FORMATTER}creating partitionedParsedDirPath $partitionedParsedDirPath")

      HdfsUtils.createDir(partitionedParsedDirPath)

      finalDf.coalesce(ApplicationConstants.PREFERRED_COALESCE_FACTOR).write.mode(ApplicationConstants.PREFERRED_MODE).format(ApplicationConstants.PARQUET_FORMAT).save(partitionedParsedDirPath.toString)

      val partitionMonth = HiveUtils.getMonthOfYearForPartition
      logger.info(s"${ApplicationConstants.FORMATTER}Cluster Id $clusterId")
      logger.info(s"${ApplicationConstants.FORMATTER}Before ADD_PARTITION_QUERY_PH!!")

      // Fills the template's <tab>, <clsid>, <partm> and <loc> placeholders, e.g. table "db.t" and
      // clusterId "c1" with the partition path as location. replaceAll treats its arguments as
      // regex and replacement strings.
      val partition_query = FeedConstants.ADD_PARTITION_QUERY_PH.replaceAll("<tab>", parsed_dir_tab(1)).replaceAll("<clsid>", clusterId).replaceAll("<partm>", partitionMonth).replaceAll("<loc>", partitionedParsedDirPath.toString)

      logger.info(s"${ApplicationConstants.FORMATTER}Runing alter command $partition_query")

      spark.sql(partition_query)

    }

    logger.info(s"${ApplicationConstants.FORMATTER}The parsed directory $partitionedParsedDirPath")

    // Seven pipe-terminated entries are appended in a fixed positional order: cluster id, row
    // count, four "NA" fillers, then control_type and feed name together.
    acc.add(s"$clusterId|")
    acc.add(s"$finalDFCount|")
    acc.add("NA|")
    acc.add("NA|")
    acc.add("NA|")
    acc.add("NA|")
    acc.add(s"${control_type} ${feedName}|")
    logger.info(s"${ApplicationConstants.FORMATTER}The accumulator ${acc.value}")

    (partitionedParsedDirPath)

  }

  /**
   * Loads threshold values from a properties file on HDFS, keeps only the newest rows of the
   * parsed partition, adds three flag columns and writes them to clusterId's partition under the
   * enriched root.
   */
  def enrichParsedDataAndWriteToPartitionDir(parsedPartitionDirPath: Path): Unit = {

    val properties: Properties = new Properties()

    // The file must define ALLOCATED_VCORES_TH_VALUE, CONTAINERS_PENDING_TH_VALUE and
    // APPS_FAILED_TH_VALUE; Properties.getProperty returns null for a key that is absent.
    val inStream = HdfsUtils.getPropertiesFromFile(FeedConfig.properties_file_path)

    properties.load(inStream)

    inStream.close()

    logger.info(s"${ApplicationConstants.FORMATTER}The parsed idr path being used in the enrichment method is $parsedPartitionDirPath")

    logger.info(s"${ApplicationConstants.FORMATTER}the parameters used in the enrichment are ${ApplicationConstants.PARQUET_FORMAT},${ApplicationConstants.PARQUET_FORMAT},${ApplicationConstants.HEADER_VALUE},${ApplicationConstants.INFERSCHEMA},${ApplicationConstants.INFERSCHEMA_VALUE},$parsedPartitionDirPath")

    // Every file in the partition is read, so rows from earlier runs are present whenever
    // PREFERRED_MODE keeps them. The next step collects max(timestamp) to the driver, strips the
    // brackets from the Row's text form ("[t]" becomes "t") and compares the column against that
    // string, leaving only the latest batch. Each flag column is then TH_FLAG when its metric
    // exceeds the property value, otherwise DEFAULT_FLAG.
    val parsedDataDf: DataFrame = spark.read.format(ApplicationConstants.PARQUET_FORMAT).option(ApplicationConstants.HEADER, ApplicationConstants.HEADER_VALUE).option(ApplicationConstants.INFERSCHEMA, ApplicationConstants.INFERSCHEMA_VALUE).load(parsedPartitionDirPath.toString)
    // Identifying the latest data based on the latest timestamp
    val parsedLatestDataDf = parsedDataDf.where(parsedDataDf(FeedConstants.TIMESTAMP) === parsedDataDf.agg(max(FeedConstants.TIMESTAMP)).head().toString().replace("[", "").replace("]", ""))
    // Tagging Thereshold columns - start

    val enrichedDf = parsedLatestDataDf.withColumn(FeedConstants.TH_FLAG_ALLOCATED_VCORES, when(col(FeedConstants.ALLOCATED_VCORES) > properties.getProperty("ALLOCATED_VCORES_TH_VALUE"), FeedConstants.TH_FLAG).otherwise(FeedConstants.DEFAULT_FLAG))
      .withColumn(FeedConstants.TH_FLAG_PENDING_CONTAINERS, when(col(FeedConstants.CONTAINERS_PENDING) > properties.getProperty("CONTAINERS_PENDING_TH_VALUE"), FeedConstants.TH_FLAG).otherwise(FeedConstants.DEFAULT_FLAG))
      .withColumn(FeedConstants.TH_FLAG_APPS_FAILED, when(col(FeedConstants.APPS_FAILED) > properties.getProperty("APPS_FAILED_TH_VALUE"), FeedConstants.TH_FLAG).otherwise(FeedConstants.DEFAULT_FLAG))

    // Tagging Thereshold columns - end
    //Add partition
    logger.info(s"${ApplicationConstants.FORMATTER}the enriched directory with table $enrichedDir ")

    // Same "dir:table" layout as parsedDir; index 1 is read here for logging, so a value without
    // ':' fails at this point.
    val enriched_dir_tab = enrichedDir.split(":")

    logger.info(s"${ApplicationConstants.FORMATTER}the enrichment directory ${enriched_dir_tab(0)} and table name ${enriched_dir_tab(1)}")

    val partitionedEnrichedDirPath = HdfsUtils.getHivePartitionDirectory(enriched_dir_tab(0), clusterId)
    logger.info(s"${ApplicationConstants.FORMATTER}the partioned enriched directory path need to be checked here $partitionedEnrichedDirPath")
    var enrichedPartitionExsists = false

    // Same rule as the parse step: create and register the Hive partition only when the directory
    // is new.
    if (fs.exists(partitionedEnrichedDirPath)) {

      logger.info(s"${ApplicationConstants.FORMATTER}checking if the enriched partition directory is existing or not $partitionedEnrichedDirPath")

      enrichedPartitionExsists = true

      enrichedDf.coalesce(ApplicationConstants.PREFERRED_COALESCE_FACTOR).write.mode(ApplicationConstants.PREFERRED_MODE).format(ApplicationConstants.PARQUET_FORMAT).save(partitionedEnrichedDirPath.toString)

    } else {
      logger.info(s"${ApplicationConstants.FORMATTER}if the enriched partition directory is not existing it is created here  $partitionedEnrichedDirPath")

      HdfsUtils.createDir(partitionedEnrichedDirPath)

      enrichedPartitionExsists = false

      enrichedDf.coalesce(ApplicationConstants.PREFERRED_COALESCE_FACTOR).write.mode(ApplicationConstants.PREFERRED_MODE).format(ApplicationConstants.PARQUET_FORMAT).save(partitionedEnrichedDirPath.toString)

      // Supplies the <partm> value for the partition statement below.
      val partitionMonth = HiveUtils.getMonthOfYearForPartition

      val enriched_query = FeedConstants.ADD_PARTITION_QUERY_PH.replaceAll("<tab>", enriched_dir_tab(1)).replaceAll("<clsid>", clusterId).replaceAll("<partm>", partitionMonth).replaceAll("<loc>", partitionedEnrichedDirPath.toString)

      logger.info(s"${ApplicationConstants.FORMATTER}Running alter command $enriched_query")

      spark.sql(enriched_query)
    }
  }

  def getThresholdRecordsFromRawData(commands: String): DataFrame = ???

  /**
   * Flattens one column per call and recurses: the first top-level array or struct column found is
   * rewritten, and the method calls itself on the result; a frame with no array or struct columns
   * at the top level is returned unchanged. Struct children become top-level columns named
   * parent_child, e.g. clusterMetrics.activeNodes becomes clusterMetrics_activeNodes, which are
   * the names renamed in the parse step.
   */
  def flattenMultiLineJson(df: DataFrame): DataFrame = {

    //getting all the fields from schema
    val fields = df.schema.fields
    // Only top-level names of the current frame; nested names appear once their parent struct is
    // expanded in a later call.
    val fieldNames = fields.map(x => x.name)

    for (i <- 0 to fields.length - 1) {
      val field = fields(i)
      val fieldtype = field.dataType
      val fieldName = field.name
      fieldtype match {
        case arrayType: ArrayType =>
          val fieldNamesExcludingArray = fieldNames.filter(_ != fieldName)
          // The array column is moved to the end and exploded with explode_outer, giving one row
          // per element and keeping a null row for an empty or null array; each further array
          // multiplies the row count.
          val fieldNamesAndExplode = fieldNamesExcludingArray ++ Array(s"explode_outer($fieldName) as $fieldName")
          val explodedDf = df.selectExpr(fieldNamesAndExplode: _*)
          return flattenMultiLineJson(explodedDf)

        case structType: StructType =>
          val childFieldnames = structType.fieldNames.map(childname => fieldName + "." + childname)
          val newfieldNames = fieldNames.filter(_ != fieldName) ++ childFieldnames
          // col resolves the dotted path into the struct, and the alias swaps dots for
          // underscores; names already at the top level contain no dots and keep their name.
          val renamedcols = newfieldNames.map(x => (col(x).as(x.replace(".", "_"))))
          val flattenedDf = df.select(renamedcols: _*)
          return flattenMultiLineJson(flattenedDf)
        case _ =>
      }
    }
    df
  }

  /**
   * The steps run strictly in sequence, each one consuming the Path the previous one returned.
   */
  def apply(): Unit = {
    // Both checks finish before any shell command or Spark job starts; a bad entry surfaces as the
    // exception thrown inside validateFeedEntry.
    if (!validateFeedEntry(feedEntry) || !deleteSuccessControlFile(successControlDirPath, feedName)) {
      throw InvalidConfigEntryException(s"Missing values in feed config file for feed $feedName.")
    }

    val tempDirPath = getRawDataFromRestCallAndWriteToTempDir()

    logger.info(s"${ApplicationConstants.FORMATTER}Second call in apply")

    val parsedPartitionDirPath = parseRawDataAndWriteToPartitionDir(tempDirPath)

    logger.info(s"${ApplicationConstants.FORMATTER}third call in apply")

    enrichParsedDataAndWriteToPartitionDir(parsedPartitionDirPath)
  }

}
