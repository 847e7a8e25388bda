/*
 * Runs one resource-usage feed from start to end. It checks the feed's config entry and removes an
 * old success marker. It then runs a shell command built from a template to fetch CSV data into a
 * local file, moves that file into an HDFS temp directory, and reads it with Spark. Next it pivots
 * the per-metric rows into one row per entity and timestamp, derives a queue name and a cluster
 * id, and writes Parquet partitions for two cluster ids. An enrichment pass reads those partitions
 * back, adds threshold flag columns, and writes them to a second set of partitions. apply fixes
 * the order of these steps, and all of them share the filesystem, Spark session, logger and
 * accumulator held in ApplicationConfig.
 */
package com.bt.haas.zither.feeds

import com.bt.haas.zither.components.Feed
import com.bt.haas.zither.config.{ApplicationConfig, FeedConfig}
import com.bt.haas.zither.constants.{ApplicationConstants, FeedConstants}
import com.bt.haas.zither.exceptions.{
  ConfigEntryNotFoundException,
  ConfigFileNotFoundException,
  InvalidApplicationArgumentException,
  InvalidConfigEntryException
}
import com.bt.haas.zither.utils.{FeedUtils, HdfsUtils, HiveUtils}
import org.apache.hadoop.fs.Path
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.{col, udf, when}

import scala.sys.process._

/**
 * feedName names the success marker file and is tagged into the accumulator output. feedEntry is
 * the feed's key/value config, which fills the fields below and which apply validates.
 */
class CmQueueUsageRawData(feedName: String, feedEntry: Map[String, String]) extends Feed {

  ApplicationConfig.logger.info(
    ApplicationConstants.FORMATTER + "Definig the variables and methods of the method trait..."
  )
  /**
   * The success-control directory is the only optional key and falls back to an empty string when
   * absent.
   */
  var successControlDirPath: String = feedEntry.get(FeedConstants.SUCCESS_CTRL_DIR).getOrElse("")
  /**
   * Option.get throws NoSuchElementException while the object is being built, so this key and
   * every key below must be present before any method can run.
   */
  var clusterId: String             = feedEntry.get(FeedConstants.CLUSTER_ID).get
  var tempDir: String               = feedEntry.get(FeedConstants.TEMP_DIR).get
  /**
   * Expected form is "location:table", for example "/data/parsed:db.tbl". The part before the
   * colon becomes the partition base directory and the part after it becomes the Hive table named
   * in partition queries.
   */
  var parsedDir: String             = feedEntry.get(FeedConstants.PARSED_DIR).get
  /**
   * Same "location:table" form as parsedDir, used by the enrichment step.
   */
  var enrichedDir: String           = feedEntry.get(FeedConstants.EN_DIR).get
  /**
   * Template for the fetch command; FeedUtils turns it into the concrete shell command.
   */
  var cmdPlaceholder: String        = feedEntry.get(FeedConstants.CMD_TEMPLATE).get

  /**
    * deleteSuccessControlFile will delete the existing success control file to maintain idempotency
    * while rerunning the feed.
    *
    * @param directoryPath Directory in which success control file is present.
    * @param feedName      Name of the feed.
    * @return Boolean after deleting SuccessControl File.
    */
  override def deleteSuccessControlFile(directoryPath: String, feedName: String): Boolean = {
    ApplicationConfig.logger
      .info(ApplicationConstants.FORMATTER + "Deleting success control file...")
    // The marker name is the directory plus "/_" + feedName + "_SUCCESS", so directory "/ctl" and
    // feed "q" give "/ctl/_q_SUCCESS".
    val filePath: String = directoryPath + "/_" + feedName + "_SUCCESS"
    if (ApplicationConfig.fs.exists(new Path(filePath))) {
      ApplicationConfig.logger
        .info(ApplicationConstants.FORMATTER + s"Deleted: $filePath")
      // Non-recursive delete of a single file. Its Boolean result is not checked, so this branch
      // reports true even if nothing was removed.
      ApplicationConfig.fs.delete(new Path(filePath), false)
      true
    } else {
      ApplicationConfig.logger.info(
        ApplicationConstants.FORMATTER + s"Success control file $filePath does not exist."
      )
      // A missing marker is not an error; returning true lets apply go on with a first run as well
      // as a rerun.
      true
    }
  }

  /**
    * validateFeedEntry will validate the values of a feed present in the Application config file.
    *
    * @param entry Map of key-value pair of a feed entry.
    * @return Boolean.
    */
  override def validateFeedEntry(entry: Map[String, String]): Boolean = {
    ApplicationConfig.logger
      .info(ApplicationConstants.FORMATTER + "validating the Feed entry...")
    // Checks run in this order: a value that is exactly one space, then an empty map, then a null
    // value. Only the exact string " " matches the first check, so "" or "  " pass. Every failing
    // case throws, so a caller only ever sees true.
    if (entry.values.exists(_ == " ")) {
      throw new InvalidApplicationArgumentException(
        s"Application argument value $entry is empty with space."
      )
      false
    } else if (entry.isEmpty) {
      throw new InvalidApplicationArgumentException(
        s"Application argument value $entry is empty."
      )
      false
    } else if (entry.values.exists(_ == null)) {
      throw new InvalidApplicationArgumentException(
        s"Application argument value $entry is null."
      )
      false
    } else {
      true
    }
  }

  /**
    * getRawDataFromRestCallAndWriteToTempDir will make REST API call and store the raw data to temp directory.
    *
    * @return Path of the directory where temporary raw data is stored.
    */
  override def getRawDataFromRestCallAndWriteToTempDir(): Path = {
    ApplicationConfig.logger.info(
      ApplicationConstants.FORMATTER + "get raw Data from rest call and writing to temp directory")

    // The built command string is used twice: it is executed here, and it is also parsed below for
    // the local output file name.
    val cmd = FeedUtils.getRestCommandFromPlaceholder(cmdPlaceholder)
    // !! runs the command, waits for it, and returns its stdout, which is discarded here. A
    // non-zero exit code throws, so nothing later runs when the fetch fails.
    cmd.!!
    // Takes the eighth "/"-separated token of the command as the local file path; for
    // "a/b/c/d/e/f/g/out.csv" that is "out.csv". A command with fewer than eight segments throws
    // ArrayIndexOutOfBoundsException.
    val tempLocalPath = cmd.split("/")(7)
    ApplicationConfig.logger
      .info(ApplicationConstants.FORMATTER + s"Finding local temp filepath $tempLocalPath")
    // Relies on the local file from the fetch; moveFromLocal copies it into tempDir on HDFS and
    // removes the local copy.
    val moveToHdfsCmd: String = "hadoop fs -moveFromLocal -f " + tempLocalPath + " " + tempDir
    ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"moving to hdfs")
    // Also run with !!, so a failed move throws before the existence check.
    moveToHdfsCmd.!!
    ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"Moved raw file from local to hdfs")
    // A missing tempDir after the move is reported as ConfigFileNotFoundException rather than
    // being retried.
    if (ApplicationConfig.fs.exists(new Path(tempDir))) {
      println("File exists " + tempDir)
      // Checking the file is empty
      if (ApplicationConfig.fs.getContentSummary(new Path(tempDir)).getLength == 0)
        throw ConfigEntryNotFoundException(s"file does not have any content $tempDir")
      else {
        // The HDFS path returned here is read as CSV both by apply and by the parse step.
        new Path(tempDir)
      }
    } else throw ConfigFileNotFoundException(s"file does not exists $tempDir");
  }

  /**
    * parseRawDataAndWriteToPartitionDir will pivot the metrics of the raw data, derive the queue name
    * and cluster id and write the parsed data per cluster to the partition directories.
    *
    * @param tempDirPath temporary hdfs path of the raw data.
    * @return Path of the directory where parsed data is stored.
    */
  override def parseRawDataAndWriteToPartitionDir(tempDirPath: Path): Path = {
    ApplicationConfig.logger.info(
      ApplicationConstants.FORMATTER + "get raw Data and applying the parsing logic and saving to the parsed directory")

    // Header and schema inference come from the shared constants, so metric values arrive typed
    // when inference finds numbers.
    val raw_data_df = ApplicationConfig.spark.read
      .format(ApplicationConstants.CSV_FORMAT)
      .option(ApplicationConstants.HEADER, ApplicationConstants.HEADER_VALUE)
      .option(ApplicationConstants.INFERSCHEMA, ApplicationConstants.INFERSCHEMA_VALUE)
      .load(tempDirPath.toString)

    // One output row per entity and timestamp, with one column per distinct metric name, each
    // holding the summed value. For example, rows (q, t, containers, 5) and (q, t, vcores, 2)
    // become (q, t, containers=5, vcores=2). Because no pivot values are given, Spark first
    // collects the distinct metric names.
    val pivotDF = raw_data_df
      .groupBy(ApplicationConstants.ENTITYNAME_COL, ApplicationConstants.TIMESTAMP_COL)
      .pivot(ApplicationConstants.METRICNAME_COL)
      .sum(ApplicationConstants.VALUE_COL)
    // Joining back on entity and timestamp gives each raw metric row the full pivoted row. Since
    // the raw data has one row per metric, distinct then collapses those copies to one per pair.
    // The six metric columns selected below must exist among the pivoted metric names, or the
    // select fails analysis.
    val df2 = raw_data_df
      .as("mainDf")
      .join(
        pivotDF.as("subDf"),
        col("mainDf." + ApplicationConstants.ENTITYNAME_COL)
          .===(col("subDf." + ApplicationConstants.ENTITYNAME_COL)) and col(
          "mainDf." + ApplicationConstants.TIMESTAMP_COL
        )
          .===(col("subDf." + ApplicationConstants.TIMESTAMP_COL))
      )
      .select(
        "mainDf." + ApplicationConstants.ENTITYNAME_COL,
        "mainDf." + ApplicationConstants.TIMESTAMP_COL,
        ApplicationConstants.ALLOCATED_CONTAINERS_COL,
        ApplicationConstants.ALLOCATED_MEMRY_MB_COL,
        ApplicationConstants.ALLOCATED_VCORES_COL,
        ApplicationConstants.PENDING_CONTAINERS_COL,
        ApplicationConstants.PENDING_MEMORY_MB_COL,
        ApplicationConstants.PENDING_VCORES_COL
      )
      .distinct()

    // If the entity name contains the check value, it is split on the first delimiter, one token
    // is taken, that token is split on the second delimiter, another token is taken, and the
    // result is trimmed. Otherwise the default queue name is used. String.split reads the
    // delimiters as regular expressions, and a missing token index throws inside the Spark task.
    val getQueueName: UserDefinedFunction = udf(
      (elem: String) =>
        if (elem.contains(FeedConstants.QUEUE_CHECK_VALUE)) {
          elem
            .split(FeedConstants.QUEUE_DELIM1)(FeedConstants.QUEUE_SPLIT1.toInt)
            .split(FeedConstants.QUEUE_DELIM2)(FeedConstants.QUEUE_SPLIT2.toInt)
            .trim
        } else {
          FeedConstants.QUEUE_NAME_DEFAULT
      }
    )

    // Uses the same index for both splits and then a regex replaceAll. Unlike the queue UDF there
    // is no contains guard, so every entity name must hold both delimiters or the task throws.
    val getClusterId: UserDefinedFunction = udf(
      (elem: String) =>
        elem
          .split(FeedConstants.CLUSTER_DELIM1)(FeedConstants.CLUSTER_SPLIT.toInt)
          .split(FeedConstants.CLUSTER_DELIM2)(FeedConstants.CLUSTER_SPLIT.toInt)
          .replaceAll(FeedConstants.REPLACE_SRC_VALUE, FeedConstants.REPLACE_DEST_VALUE)
    )

    val df3 = df2
      .withColumn(ApplicationConstants.QUEUE_NAME_COL, getQueueName(col(ApplicationConstants.ENTITYNAME_COL)))
      .withColumn(ApplicationConstants.CLUSTER_ID_COL, getClusterId(col(ApplicationConstants.ENTITYNAME_COL)))

    // Fixes the column order of the parsed output; distinct runs again because the two derived
    // columns depend only on the entity name.
    val df4 = df3
      .select(
        ApplicationConstants.ENTITYNAME_COL,
        ApplicationConstants.CLUSTER_ID_COL,
        ApplicationConstants.QUEUE_NAME_COL,
        ApplicationConstants.ALLOCATED_VCORES_COL,
        ApplicationConstants.PENDING_VCORES_COL,
        ApplicationConstants.ALLOCATED_CONTAINERS_COL,
        ApplicationConstants.PENDING_CONTAINERS_COL,
        ApplicationConstants.ALLOCATED_MEMRY_MB_COL,
        ApplicationConstants.PENDING_MEMORY_MB_COL,
        ApplicationConstants.TIMESTAMP_COL
      )
      .distinct()

    val parsedDf   = df4.orderBy(ApplicationConstants.TIMESTAMP_COL)
    // contains is a substring match, so a cluster id holding both constants would land in both
    // outputs, and an id holding neither is dropped from both.
    val parsedDf1D = parsedDf.filter(col(ApplicationConstants.CLUSTER_ID_COL).contains(FeedConstants.CLUSTER_1D))
    val parsedDf1E = parsedDf.filter(col(ApplicationConstants.CLUSTER_ID_COL).contains(FeedConstants.CLUSTER_1E))

    ApplicationConfig.logger
      .info(ApplicationConstants.FORMATTER + s"The parsed directory and table details $parsedDir")

    // Index 0 is the storage location. Index 1, the table, is read only when a new partition has
    // to be registered, so a value with no colon fails only on that branch.
    val parsed_dir_tab  = parsedDir.split(":")
    var partitionExists = false

    ApplicationConfig.logger
      .info(
        ApplicationConstants.FORMATTER + s"The parsed directory and table details after split ${parsed_dir_tab(0)} ,${FeedConstants.CLUSTER_1D}")

    val partitionedParsedDirPath1D =
      HdfsUtils.getHivePartitionDirectory(parsed_dir_tab(0), FeedConstants.CLUSTER_1D)

    ApplicationConfig.logger.info(
      ApplicationConstants.FORMATTER + s"the parsed partitiondirectory path before validatiing $partitionedParsedDirPath1D")
    var finalDF1DCount: Long = 0
    var finalDF1ECount: Long = 0
    // An existing partition directory is just written again. A new one is created, written, and
    // then registered in Hive, so the ALTER query runs only on the first write for that location.
    if (ApplicationConfig.fs.exists(partitionedParsedDirPath1D)) {
      ApplicationConfig.logger.info(
        ApplicationConstants.FORMATTER + s"checking if the parsed partitiondirectory exsists $partitionedParsedDirPath1D")
      partitionExists = true
      // count is a separate Spark job run before the write. Its result goes only into the
      // accumulator.
      finalDF1DCount = parsedDf1D.count()

      // The save mode comes from PREFERRED_MODE, unlike the enrichment writes, which use
      // OVERWRITE_MODE.
      parsedDf1D
        .coalesce(ApplicationConstants.PREFERRED_COALESCE_FACTOR)
        .write
        .mode(ApplicationConstants.PREFERRED_MODE)
        .format(ApplicationConstants.PARQUET_FORMAT)
        .save(partitionedParsedDirPath1D.toString)
    } else {
      ApplicationConfig.logger.info(
        ApplicationConstants.FORMATTER + s"if partition does not exists it is getting created here $partitionedParsedDirPath1D"
      )
      partitionExists = false
      ApplicationConfig.logger
        .info(
          ApplicationConstants.FORMATTER + s"creating partitionedParsedDirPath $partitionedParsedDirPath1D")
      HdfsUtils.createDir(partitionedParsedDirPath1D)

      finalDF1DCount = parsedDf1D.count()

      parsedDf1D
        .coalesce(ApplicationConstants.PREFERRED_COALESCE_FACTOR)
        .write
        .mode(ApplicationConstants.PREFERRED_MODE)
        .format(ApplicationConstants.PARQUET_FORMAT)
        .save(partitionedParsedDirPath1D.toString)

      // The month partition value and the three config-derived values fill the <tab>, <clsid>,
      // <partm> and <loc> placeholders. replaceAll treats "$" and "\" in a replacement as special,
      // so these values must not contain them.
      val partitionMonth: String = HiveUtils.getMonthOfYearForPartition()
      val partitionQuery: String = FeedConstants.ADD_PARTITION_QUERY_PH
        .replaceAll("<tab>", parsed_dir_tab(1))
        .replaceAll("<clsid>", FeedConstants.CLUSTER_1D)
        .replaceAll("<partm>", partitionMonth)
        .replaceAll("<loc>", partitionedParsedDirPath1D.toString)
      ApplicationConfig.logger
        .info(ApplicationConstants.FORMATTER + s"Runing alter command $partitionQuery")

      // Registers the new directory as a Hive partition; it must run after the save, or the
      // partition would point at an empty location.
      ApplicationConfig.spark.sql(partitionQuery)

    }
    ApplicationConfig.logger.info(
      ApplicationConstants.FORMATTER + s"The parsed directory $partitionedParsedDirPath1D"
    )
    // Repeats the same exists-or-create, write and register sequence for the second cluster id.
    val partitionedParsedDirPath1E =
      HdfsUtils.getHivePartitionDirectory(parsed_dir_tab(0), FeedConstants.CLUSTER_1E)
    ApplicationConfig.logger.info(
      ApplicationConstants.FORMATTER + s"the parsed partitiondirectory path before validatiing $partitionedParsedDirPath1E")

    if (ApplicationConfig.fs.exists(partitionedParsedDirPath1E)) {
      ApplicationConfig.logger.info(
        ApplicationConstants.FORMATTER + s"checking if the parsed partitiondirectory exsists $partitionedParsedDirPath1E")
      partitionExists = true
      finalDF1ECount = parsedDf1E.count()
      parsedDf1E
        .coalesce(ApplicationConstants.PREFERRED_COALESCE_FACTOR)
        .write
        .mode(ApplicationConstants.PREFERRED_MODE)
        .format(ApplicationConstants.PARQUET_FORMAT)
        .save(partitionedParsedDirPath1E.toString)
    } else {
      ApplicationConfig.logger.info(
        ApplicationConstants.FORMATTER + s"if partition does not exists it is getting created here $partitionedParsedDirPath1E"
      )
      partitionExists = false
      ApplicationConfig.logger.info(
        ApplicationConstants.FORMATTER + s"creating partitionedParsedDirPath $partitionedParsedDirPath1E")
      HdfsUtils.createDir(partitionedParsedDirPath1E)
      finalDF1ECount = parsedDf1E.count()
      parsedDf1E
        .coalesce(ApplicationConstants.PREFERRED_COALESCE_FACTOR)
        .write
        .mode(ApplicationConstants.PREFERRED_MODE)
        .format(ApplicationConstants.PARQUET_FORMAT)
        .save(partitionedParsedDirPath1E.toString)

      val partitionMonth: String = HiveUtils.getMonthOfYearForPartition()
      val partitionQuery: String = FeedConstants.ADD_PARTITION_QUERY_PH
        .replaceAll("<tab>", parsed_dir_tab(1))
        .replaceAll("<clsid>", FeedConstants.CLUSTER_1E)
        .replaceAll("<partm>", partitionMonth)
        .replaceAll("<loc>", partitionedParsedDirPath1E.toString)
      ApplicationConfig.logger
        .info(ApplicationConstants.FORMATTER + s"Runing alter command $partitionQuery")

      ApplicationConfig.spark.sql(partitionQuery)
    }
    ApplicationConfig.logger.info(
      ApplicationConstants.FORMATTER + s"The parsed directory $partitionedParsedDirPath1E"
    )

    // Adds pipe-terminated fields in a fixed order: first cluster id, its row count, four "NA"
    // fields, control type with feed name, then second cluster id and its count. Anything that
    // splits the accumulated text on "|" depends on this order.
    ApplicationConfig.acc.add(FeedConstants.CLUSTER_1D + "|")
    ApplicationConfig.acc.add(finalDF1DCount.toString + "|")
    ApplicationConfig.acc.add("NA|")
    ApplicationConfig.acc.add("NA|")
    ApplicationConfig.acc.add("NA|")
    ApplicationConfig.acc.add("NA|")
    ApplicationConfig.acc.add(ApplicationConfig.control_type + " " + feedName + "|")
    ApplicationConfig.acc.add(FeedConstants.CLUSTER_1E + "|")
    ApplicationConfig.acc.add(finalDF1ECount.toString + "|")
    // Returns the raw config string, with its ":table" suffix still attached, not either partition
    // directory.
    new Path(parsedDir)
  }

  /**
    * enrichParsedDataAndWriteToPartitionDir will apply the required business logic to check the threshold of each record and set the
    * flag values. This enriched data is then saved to the enriched partition directories.
    *
    * @param parsedPartitionDirPath Parsed directory path of the raw data.
    */
  override def enrichParsedDataAndWriteToPartitionDir(parsedPartitionDirPath: Path): Unit = {
    ApplicationConfig.logger.info(
      ApplicationConstants.FORMATTER + s"The parsed idr path being used in the enrichment method is $parsedPartitionDirPath")
    ApplicationConfig.logger.info(
      ApplicationConstants.FORMATTER + s"the parameters used in the enrichment are ${ApplicationConstants.PARQUET_FORMAT}," +
        s"${ApplicationConstants.PARQUET_FORMAT},${ApplicationConstants.HEADER_VALUE},${ApplicationConstants.INFERSCHEMA},${ApplicationConstants.INFERSCHEMA_VALUE},$parsedPartitionDirPath"
    ) //Need to parameterize the format and header
    // The enrichment step recomputes the partition directories from parsedDir and uses its
    // argument only for logging, so parsedDir must be unchanged since parsing.
    val parsed_dir_tab = parsedDir.split(":")
    val partitionedParsedDirPath1D =
      HdfsUtils.getHivePartitionDirectory(parsed_dir_tab(0), FeedConstants.CLUSTER_1D)

    // Reads back exactly the partition written by the parse step for this cluster id; the schema
    // comes from the Parquet files.
    val parsedDataDf1D = ApplicationConfig.spark.read
      .format(ApplicationConstants.PARQUET_FORMAT)
      .option(ApplicationConstants.HEADER, ApplicationConstants.HEADER_VALUE)
      .option(ApplicationConstants.INFERSCHEMA, ApplicationConstants.INFERSCHEMA_VALUE)
      .load(partitionedParsedDirPath1D.toString)

    val partitionedParsedDirPath1E =
      HdfsUtils.getHivePartitionDirectory(parsed_dir_tab(0), FeedConstants.CLUSTER_1E)
    val parsedDataDf1E = ApplicationConfig.spark.read
      .format(ApplicationConstants.PARQUET_FORMAT)
      .option(ApplicationConstants.HEADER, ApplicationConstants.HEADER_VALUE)
      .option(ApplicationConstants.INFERSCHEMA, ApplicationConstants.INFERSCHEMA_VALUE)
      .load(partitionedParsedDirPath1E.toString)

    ApplicationConfig.logger.info(
      ApplicationConstants.FORMATTER + s"the second set of arguments in the enrichment are ${ApplicationConstants.ALLOCATED_CONTAINERS_COL} " +
        s"${FeedConstants.THRESHOLD_CHECK_VALUE} ${FeedConstants.ALLOCATED_CONTAINERS_COL_VAL} ${ApplicationConstants.ALLOCATED_VCORES_COL}" +
        s" ${FeedConstants.ALLOCATED_VCORES_COL_VAL} ${ApplicationConstants.ALLOCATED_MEMRY_MB_COL} ${FeedConstants.ALLOCATED_MEMRY_MB_COL_VAL}" +
        s" ${ApplicationConstants.PENDING_CONTAINERS_COL} ${FeedConstants.PENDING_CONTAINERS_COL_VAL} ${ApplicationConstants.PENDING_VCORES_COL}" +
        s" ${FeedConstants.PENDING_VCORES_COL_VAL} ${ApplicationConstants.PENDING_MEMORY_MB_COL} ${FeedConstants.PENDING_MEMORY_MB_COL_VAL} ${FeedConstants.DEFAULT_VALUE}"
    )
    ApplicationConfig.logger.info(
      ApplicationConstants.FORMATTER + s"the enriched directory with table $enrichedDir  ")

    //checking for threshold
    val properties = new java.util.Properties()

    // Threshold values come from a properties file on HDFS at FeedConfig's path. The stream is
    // closed right after load because Properties keeps the parsed values in memory.
    val inStream = HdfsUtils.getPropertiesFromFile(FeedConfig.properties_file_path)
    properties.load(inStream)
    inStream.close()

    // Each flag column is TH_FLAG when the metric is greater than its threshold property and
    // DEFAULT_FLAG otherwise; for example, 120 allocated containers with a threshold of "100"
    // gives TH_FLAG. Spark coerces the string threshold for the comparison. A missing property
    // gives null, which makes the condition null and falls through to DEFAULT_FLAG, as does a null
    // metric.
    val enrichedDf1D: DataFrame = parsedDataDf1D
      .withColumn(
        FeedConstants.TH_FLAG_ALLOCATED_CONTAINERS,
        when(
          col(ApplicationConstants.ALLOCATED_CONTAINERS_COL) >
            properties.getProperty("TH_FLAG_ALLOCATED_CONTAINERS_VAL"),
          FeedConstants.TH_FLAG
        ).otherwise(FeedConstants.DEFAULT_FLAG)
      )
      .withColumn(
        FeedConstants.TH_FLAG_ALLOCATED_VCORES,
        when(
          col(ApplicationConstants.ALLOCATED_VCORES_COL) >
            properties.getProperty("TH_FLAG_ALLOCATED_VCORES_VAL"),
          FeedConstants.TH_FLAG
        ).otherwise(FeedConstants.DEFAULT_FLAG)
      )
      .withColumn(
        FeedConstants.TH_FLAG_ALLOCATED_MEMORY_MB,
        when(
          col(ApplicationConstants.ALLOCATED_MEMRY_MB_COL) >
            properties.getProperty("TH_FLAG_ALLOCATED_MEMRY_MB_VAL"),
          FeedConstants.TH_FLAG
        ).otherwise(FeedConstants.DEFAULT_FLAG)
      )
      .withColumn(
        FeedConstants.TH_FLAG_PENDING_CONTAINERS,
        when(
          col(ApplicationConstants.PENDING_CONTAINERS_COL) >
            properties.getProperty("TH_FLAG_PENDING_CONTAINERS_VAL"),
          FeedConstants.TH_FLAG
        ).otherwise(FeedConstants.DEFAULT_FLAG)
      )
      .withColumn(
        FeedConstants.TH_FLAG_PENDING_VCORES,
        when(
          col(ApplicationConstants.PENDING_VCORES_COL) >
            properties.getProperty("TH_FLAG_PENDING_VCORES_VAL"),
          FeedConstants.TH_FLAG
        ).otherwise(FeedConstants.DEFAULT_FLAG)
      )
      .withColumn(
        FeedConstants.TH_FLAG_PENDING_MEMORY_MB,
        when(
          col(ApplicationConstants.PENDING_MEMORY_MB_COL) >
            properties.getProperty("TH_FLAG_PENDING_MEMORY_MB_VAL"),
          FeedConstants.TH_FLAG
        ).otherwise(FeedConstants.DEFAULT_FLAG)
      )

    // Same six flags and the same thresholds as the first cluster, so both enriched outputs carry
    // identical extra columns.
    val enrichedDf1E: DataFrame = parsedDataDf1E
      .withColumn(
        FeedConstants.TH_FLAG_ALLOCATED_CONTAINERS,
        when(
          col(ApplicationConstants.ALLOCATED_CONTAINERS_COL) >
            properties.getProperty("TH_FLAG_ALLOCATED_CONTAINERS_VAL"),
          FeedConstants.TH_FLAG
        ).otherwise(FeedConstants.DEFAULT_FLAG)
      )
      .withColumn(
        FeedConstants.TH_FLAG_ALLOCATED_VCORES,
        when(
          col(ApplicationConstants.ALLOCATED_VCORES_COL) >
            properties.getProperty("TH_FLAG_ALLOCATED_VCORES_VAL"),
          FeedConstants.TH_FLAG
        ).otherwise(FeedConstants.DEFAULT_FLAG)
      )
      .withColumn(
        FeedConstants.TH_FLAG_ALLOCATED_MEMORY_MB,
        when(
          col(ApplicationConstants.ALLOCATED_MEMRY_MB_COL) >
            properties.getProperty("TH_FLAG_ALLOCATED_MEMRY_MB_VAL"),
          FeedConstants.TH_FLAG
        ).otherwise(FeedConstants.DEFAULT_FLAG)
      )
      .withColumn(
        FeedConstants.TH_FLAG_PENDING_CONTAINERS,
        when(
          col(ApplicationConstants.PENDING_CONTAINERS_COL) >
            properties.getProperty("TH_FLAG_PENDING_CONTAINERS_VAL"),
          FeedConstants.TH_FLAG
        ).otherwise(FeedConstants.DEFAULT_FLAG)
      )
      .withColumn(
        FeedConstants.TH_FLAG_PENDING_VCORES,
        when(
          col(ApplicationConstants.PENDING_VCORES_COL) >
            properties.getProperty("TH_FLAG_PENDING_VCORES_VAL"),
          FeedConstants.TH_FLAG
        ).otherwise(FeedConstants.DEFAULT_FLAG)
      )
      .withColumn(
        FeedConstants.TH_FLAG_PENDING_MEMORY_MB,
        when(
          col(ApplicationConstants.PENDING_MEMORY_MB_COL) >
            properties.getProperty("TH_FLAG_PENDING_MEMORY_MB_VAL"),
          FeedConstants.TH_FLAG
        ).otherwise(FeedConstants.DEFAULT_FLAG)
      )

    // Enrichment output follows the same "location:table" form; index 1 is used in the log line
    // just below, so a missing colon fails here even when no partition is created.
    val enriched_dir_tab = enrichedDir.split(":")

    ApplicationConfig.logger.info(
      ApplicationConstants.FORMATTER + s"the enrichment directory ${enriched_dir_tab(0)} and table name ${enriched_dir_tab(1)}"
    )

    val partitionedEnrichedDirPath1D =
      HdfsUtils.getHivePartitionDirectory(enriched_dir_tab(0), FeedConstants.CLUSTER_1D)
    val partitionedEnrichedDirPath1E =
      HdfsUtils.getHivePartitionDirectory(enriched_dir_tab(0), FeedConstants.CLUSTER_1E)

    ApplicationConfig.logger.info(
      ApplicationConstants.FORMATTER +
        s"the partioned enriched directory path need to be checked here $partitionedEnrichedDirPath1E and $partitionedEnrichedDirPath1D"
    )
    var enrichedPartitionExsists = false
    // Both branches write with OVERWRITE_MODE, so a rerun replaces the enriched files for this
    // cluster id instead of adding to them.
    if (ApplicationConfig.fs.exists(partitionedEnrichedDirPath1D)) {
      ApplicationConfig.logger.info(
        ApplicationConstants.FORMATTER +
          s"checking if the enriched partition directory is existing or not $partitionedEnrichedDirPath1D"
      )
      enrichedPartitionExsists = true
      enrichedDf1D
        .coalesce(ApplicationConstants.PREFERRED_COALESCE_FACTOR)
        .write
        .mode(ApplicationConstants.OVERWRITE_MODE)
        .format(ApplicationConstants.PARQUET_FORMAT)
        .save(partitionedEnrichedDirPath1D.toString)
    } else {

      ApplicationConfig.logger.info(
        ApplicationConstants.FORMATTER +
          s"if the enriched partition directory is not existing it is created here  $partitionedEnrichedDirPath1D"
      )
      // The directory is created before the write, and the Hive partition is added after it, as in
      // the parse step.
      HdfsUtils.createDir(partitionedEnrichedDirPath1D)
      enrichedPartitionExsists = false
      enrichedDf1D
        .coalesce(ApplicationConstants.PREFERRED_COALESCE_FACTOR)
        .write
        .mode(ApplicationConstants.OVERWRITE_MODE)
        .format(ApplicationConstants.PARQUET_FORMAT)
        .save(partitionedEnrichedDirPath1D.toString)

      // The partition is registered only when the directory was new; an existing directory is
      // assumed to be registered already.
      val partitionMonth: String = HiveUtils.getMonthOfYearForPartition()
      val enrichedQuery: String = FeedConstants.ADD_PARTITION_QUERY_PH
        .replaceAll("<tab>", enriched_dir_tab(1))
        .replaceAll("<clsid>", FeedConstants.CLUSTER_1D)
        .replaceAll("<partm>", partitionMonth)
        .replaceAll("<loc>", partitionedEnrichedDirPath1D.toString)

      ApplicationConfig.logger
        .info(ApplicationConstants.FORMATTER + s"Runing alter command $enrichedQuery")
      ApplicationConfig.spark.sql(enrichedQuery)
    }

    // Same overwrite-or-create-and-register sequence for the second cluster id's enriched output.
    if (ApplicationConfig.fs.exists(partitionedEnrichedDirPath1E)) {
      ApplicationConfig.logger.info(
        ApplicationConstants.FORMATTER +
          s"checking if the enriched partition directory is existing or not $partitionedEnrichedDirPath1E"
      )
      enrichedPartitionExsists = true
      enrichedDf1E
        .coalesce(ApplicationConstants.PREFERRED_COALESCE_FACTOR)
        .write
        .mode(ApplicationConstants.OVERWRITE_MODE)
        .format(ApplicationConstants.PARQUET_FORMAT)
        .save(partitionedEnrichedDirPath1E.toString)

    } else {

      ApplicationConfig.logger.info(
        ApplicationConstants.FORMATTER +
          s"if the enriched partition directory is not existing it is created here  $partitionedEnrichedDirPath1E"
      )
      HdfsUtils.createDir(partitionedEnrichedDirPath1E)
      enrichedPartitionExsists = false
      enrichedDf1E
        .coalesce(ApplicationConstants.PREFERRED_COALESCE_FACTOR)
        .write
        .mode(ApplicationConstants.OVERWRITE_MODE)
        .format(ApplicationConstants.PARQUET_FORMAT)
        .save(partitionedEnrichedDirPath1E.toString)

      val partitionMonth: String = HiveUtils.getMonthOfYearForPartition()
      val enrichedQuery: String = FeedConstants.ADD_PARTITION_QUERY_PH
        .replaceAll("<tab>", enriched_dir_tab(1))
        .replaceAll("<clsid>", FeedConstants.CLUSTER_1E)
        .replaceAll("<partm>", partitionMonth)
        .replaceAll("<loc>", partitionedEnrichedDirPath1E.toString)
      ApplicationConfig.logger
        .info(ApplicationConstants.FORMATTER + s"Runing alter command $enrichedQuery")
      ApplicationConfig.spark.sql(enrichedQuery)

    }

  }

  override def getThresholdRecordsFromRawData(commands: String): DataFrame = ???

  /**
    * apply method for the CmQueueUsageRawData.
    *
    * @return Unit
    */
  def apply(): Unit = {
    // && short-circuits, so the success marker is removed only after the entry passes validation.
    // Validation throws on bad values itself, and any false result from either call ends in
    // InvalidConfigEntryException.
    if (validateFeedEntry(feedEntry) && deleteSuccessControlFile(successControlDirPath, feedName)) {
      val tempDirPath = getRawDataFromRestCallAndWriteToTempDir()
      // The temp data is read here only to test for rows; the parse step reads the same path
      // again.
      val raw_data_df: DataFrame = ApplicationConfig.spark.read
        .format(ApplicationConstants.CSV_FORMAT)
        .option(ApplicationConstants.HEADER, ApplicationConstants.HEADER_VALUE)
        .option(ApplicationConstants.INFERSCHEMA, ApplicationConstants.INFERSCHEMA_VALUE)
        .load(tempDirPath.toString)
      // take(1) fetches at most one row, which is cheaper than a full count. A file with only a
      // header gives no rows, so parsing and enrichment are skipped and only "Empty data" is
      // logged.
      if (!raw_data_df.take(1).isEmpty) {
        // Parsing must finish before enrichment, because enrichment reads the partitions that
        // parsing wrote.
        val parsedPartitionDirPath = parseRawDataAndWriteToPartitionDir(tempDirPath)
        enrichParsedDataAndWriteToPartitionDir(parsedPartitionDirPath)
      } else {
        ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + "Empty data")
      }
    } else {
      throw InvalidConfigEntryException(s"Missing values in feed config file for feed $feedName.")
    }
  }
}
