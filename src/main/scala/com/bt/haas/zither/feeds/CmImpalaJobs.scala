/*
 * Downloads query records through an external command and moves the file into an HDFS temp
 * directory. It then flattens the JSON into string columns and appends query ids not yet stored to
 * a cluster partition of a parsed table. Last, it rebuilds a matching enriched partition with
 * durations in minutes and a threshold flag. apply drives the order: validate the entry, delete
 * the control file, fetch, skip parsing when every queries array is empty, then parse and enrich.
 * The steps share the Spark session, file system and accumulator held in ApplicationConfig.
 */
package com.bt.haas.zither.feeds

import java.util.Properties

import com.bt.haas.zither.components.Feed
import com.bt.haas.zither.config.{ApplicationConfig, FeedConfig}
import com.bt.haas.zither.constants.{ApplicationConstants, FeedConstants}
import com.bt.haas.zither.exceptions.{InvalidApplicationArgumentException, InvalidConfigEntryException}
import com.bt.haas.zither.utils.{FeedUtils, HdfsUtils, HiveUtils}

import org.apache.hadoop.fs.Path
import org.apache.spark.sql.{DataFrame, functions}
import org.apache.spark.sql.functions.{col, _}
import org.apache.spark.sql.types.{ArrayType, StringType, StructType}

import sys.process._

/**
 * Each field below calls .get on a map lookup, so a missing key throws NoSuchElementException
 * while the object is built, before validateFeedEntry can run.
 */
class CmImpalaJobs(feedName: String, feedEntry: Map[String, String]) extends Feed {

  //Define variables of the method trait
  ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + "Defining the variables and methods of the method trait...")
  var successControlDirPath = feedEntry.get(FeedConstants.SUCCESS_CTRL_DIR).get
  var clusterId = feedEntry.get(FeedConstants.CLUSTER_ID).get
  var tempDir = feedEntry.get(FeedConstants.TEMP_DIR).get
  var parsedDir = feedEntry.get(FeedConstants.PARSED_DIR).get
  var enrichedDir = feedEntry.get(FeedConstants.EN_DIR).get
  var cmdPlaceholder = feedEntry.get(FeedConstants.CMD_TEMPLATE).get

  // Define methods of the trait Method.
  override def deleteSuccessControlFile(directoryPath: String, feedName: String): Boolean = {
    ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"Deleting success control file...")
    // For directoryPath "/ctl" and feedName "cm" the control file is "/ctl/_cm_SUCCESS".
    val filePath = s"$directoryPath/_${feedName}_SUCCESS"
    if (ApplicationConfig.fs.exists(new Path(filePath))) {
      ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"Deleted: $filePath")
      // The delete is not recursive and its result is ignored, so the method returns true whether
      // the file existed, was deleted or was left in place.
      ApplicationConfig.fs.delete(new Path(filePath), false)
      true
    } else {
      ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"Success control file $filePath does not exist.")
      true
    }
  }

  /**
   * The checks run in order: a value equal to exactly one space, then an empty map, then a null
   * value; each failing check throws, so callers get either true or an exception.
   */
  override def validateFeedEntry(entry: Map[String, String]): Boolean = {
    ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"validating the Feed entry...")
    var flag = true
    // Only the one-character string " " matches here; an empty string or several spaces pass this
    // check.
    if (entry.values.exists(_ == " ")) {
      flag = false
      throw new InvalidApplicationArgumentException(s"Application argument value $entry is empty with space.")
    } else if (entry.isEmpty) {
      flag = false
      throw new InvalidApplicationArgumentException(s"Application argument value $entry is empty.")
    } else if (entry.values.exists(_ == null)) {
      flag = false
      throw new InvalidApplicationArgumentException(s"Application argument value $entry is null.")
    } else {
      true
    }
    flag
  }

  /**
   * Runs shell commands in the local working directory of this process and returns tempDir itself
   * rather than the file path. Later JSON reads therefore load every file in that directory.
   */
  def getRawDataFromRestCallAndWriteToTempDir(): org.apache.hadoop.fs.Path = {
      ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"get raw Data from rest call and writing to temp directory")
	  ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"get raw Data from rest call and writing to temp directory")
      //Passing this command to get data from rest API
      val cmd = FeedUtils.getRestCommandFromPlaceholder(cmdPlaceholder)

      //copying the keytab file locally and authenticating with it
      val keytabFilePath=FeedConfig.keytab_file_path.toString.split(",")(FeedConstants.KEYTAB_FILE_PATH_INDEX)
      // keytab_file_path is a comma-separated string split once per value; the three index
      // constants pick the directory, file name and principal, and a string with too few parts
      // throws ArrayIndexOutOfBoundsException.
      val keyTabFileName=FeedConfig.keytab_file_path.toString.split(",")(FeedConstants.KEYTAB_FILE_NAME_INDEX)
      val keyTabPrinciple=FeedConfig.keytab_file_path.toString.split(",")(FeedConstants.KEYTAB_PRINCIPLE_INDEX)	
      // mkdir -p succeeds when ./zither already exists, and the finally clause runs even when the
      // copy, kinit or command throws.
      try {
        "mkdir -p zither".!!
        (s"hadoop fs -get "+keytabFilePath+"/"+keyTabFileName+" ./zither/").!!
        // The ticket from kinit must exist before the REST command runs. Each !! throws on a
        // non-zero exit, so a failed copy, kinit or call stops the method after ./zither is removed.
        ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"Keytab command before execution")
        (s"kinit -kt ./zither/"+keyTabFileName+" "+keyTabPrinciple).!!
        ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"Keytab command executed")
        //executiing the rest api to download the json file to the cluster
        (cmd).!!
      } finally "rm -rf ./zither".!!
      // the local file name is the eleventh "/"-separated part of the command
      val tempLocalPath=cmd.split("/")(10)

      ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"Finding local temp filepath")
      // -moveFromLocal deletes the local file after upload, and -f overwrites a file of the same
      // name already in tempDir.
      val moveToHdfsCmd = s"hadoop fs -moveFromLocal -f $tempLocalPath $tempDir"
      ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"moving to hdfs")
      ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"the moveToHdfsCmd   $moveToHdfsCmd")
      (moveToHdfsCmd).!!
      ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"Moved raw file from local to hdfs")

      ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"Returning temDirpath $tempDir")
      // Both apply and parseRawDataAndWriteToPartitionDir read this directory as multiline JSON.
      new Path(tempDir)
  }

  def parseRawDataAndWriteToPartitionDir(tempDirPath: org.apache.hadoop.fs.Path): org.apache.hadoop.fs.Path = {
    ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"get raw Data and applying the parsing logic and saving to the parsed directory")
    ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"The temporary directory $tempDir")
    // With multiline set, each file is parsed as one JSON document instead of one record per line.
    val raw_data_df =ApplicationConfig.spark.read.format(ApplicationConstants.JSON_FORMAT).option("multiline","true").load(tempDirPath.toString)
     val jsonParsedDf = flattenMultiLineJson(raw_data_df)

     // Dropping a column that is not present is a no-op in Spark, so payloads without warnings
     // pass through unchanged.
     val jsonParsedDf1 = jsonParsedDf.drop("warnings")

    // Flattened names join nested fields with underscores, e.g. queries.queryId becomes
    // queries_queryId and is renamed to QUERY_ID, the key of the anti join below.
    // withColumnRenamed ignores absent source columns, so a field missing from the payload is
    // simply absent here.
    val finalDfWithoutTS=jsonParsedDf1.withColumnRenamed("queries_database", FeedConstants.DB).withColumnRenamed("queries_detailsAvailable", FeedConstants.DETAILS_AVAILABLE).withColumnRenamed("queries_durationMillis", FeedConstants.DURATION_MILLIS).withColumnRenamed("queries_endTime", FeedConstants.END_TIME).withColumnRenamed("queries_queryId", FeedConstants.QUERY_ID).withColumnRenamed("queries_queryState", FeedConstants.QUERY_STATE).withColumnRenamed("queries_queryType", FeedConstants.QUERY_TYPE).withColumnRenamed("queries_rowsProduced", FeedConstants.ROWS_PRODUCED).withColumnRenamed("queries_startTime", FeedConstants.START_TIME).withColumnRenamed("queries_statement", FeedConstants.STATEMENT).withColumnRenamed("queries_user", FeedConstants.USER).withColumnRenamed("queries_attributes_admission_result", FeedConstants.ADMISSION_RESULT).withColumnRenamed("queries_attributes_client_fetch_wait_time", FeedConstants.CLIENT_FETCH_WAIT_TIME).withColumnRenamed("queries_attributes_client_fetch_wait_time_percentage", FeedConstants.CLIENT_FETCH_WAIT_TIME_PERCENTAGE).withColumnRenamed("queries_attributes_connected_user", FeedConstants.CONNECTED_USER).withColumnRenamed("queries_attributes_ddl_type", FeedConstants.DDL_TYPE).withColumnRenamed("queries_attributes_delegated_user", FeedConstants.DELEGATED_USER).withColumnRenamed("queries_attributes_file_formats", FeedConstants.FILE_FORMATS).withColumnRenamed("queries_attributes_impala_version", FeedConstants.IMPALA_VERSION).withColumnRenamed("queries_attributes_network_address", FeedConstants.NETWORK_ADDRESS).withColumnRenamed("queries_attributes_oom", FeedConstants.OOM).withColumnRenamed("queries_attributes_original_user", FeedConstants.ORIGINAL_USER).withColumnRenamed("queries_attributes_planning_wait_time", FeedConstants.PLANNING_WAIT_TIME).withColumnRenamed("queries_attributes_planning_wait_time_percentage", FeedConstants.PLANNING_WAIT_TIME_PERCENTAGE).withColumnRenamed("queries_attributes_query_status", FeedConstants.QUERY_STATUS).withColumnRenamed("queries_attributes_session_id", FeedConstants.SESSION_ID).withColumnRenamed("queries_attributes_session_type", FeedConstants.SESSION_TYPE).withColumnRenamed("queries_attributes_stats_corrupt", FeedConstants.STATS_CORRUPT).withColumnRenamed("queries_attributes_stats_missing", FeedConstants.STATS_MISSING).withColumnRenamed("queries_coordinator_hostId", FeedConstants.COORDINATOR_HOST_ID)

    var finalDFCount = 0l
    ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"The parsed directory and table details $parsedDir")
    // parsedDir has the form "directory:table"; index 0 builds the partition path and index 1
    // fills the partition query, so the directory part must contain no colon.
    val parsed_dir_tab=parsedDir.split(":")
    val partitionedParsedDirPath = HdfsUtils.getHivePartitionDirectory(parsed_dir_tab(0), clusterId)
    var partitionExists = false

    ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"the parsed partitiondirectory path before validatiing $partitionedParsedDirPath")
    var readDfExistingData=ApplicationConfig.spark.emptyDataFrame
    // If the partition directory exists, only new query ids are appended. Otherwise the directory
    // is created, all rows are written and the partition is registered with the table.
    if (ApplicationConfig.fs.exists(partitionedParsedDirPath)) {
      ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"checking if the parsed partitiondirectory exsists $partitionedParsedDirPath")
      partitionExists = true

      readDfExistingData = ApplicationConfig.spark
      .read
      .format(ApplicationConstants.PARQUET_FORMAT)
      .option(ApplicationConstants.HEADER, ApplicationConstants.HEADER_VALUE)
      .option(ApplicationConstants.INFERSCHEMA, ApplicationConstants.INFERSCHEMA_VALUE)
      .load(partitionedParsedDirPath.toString)

      val readDfExistingDataRemoveTimestamp= readDfExistingData.drop(FeedConstants.TIMESTAMP)

      // keep only the queries not already stored in the partition
      val joinDF = finalDfWithoutTS.join(readDfExistingDataRemoveTimestamp,finalDfWithoutTS(FeedConstants.QUERY_ID) === readDfExistingDataRemoveTimestamp(FeedConstants.QUERY_ID),FeedConstants.LEFT_ANTI)

      // The timestamp is added after the anti join, so only rows new in this run get the current
      // load time; stored rows keep their own.
      val finalDf= joinDF.withColumn(FeedConstants.TIMESTAMP, current_timestamp())

      // Every column is cast to string, so the stored types do not depend on what the JSON reader
      // inferred in a given run.
      val finalDf1 = finalDf.select(finalDf.columns.map(c => col(c).cast(StringType)): _*)
      // The count covers only the new rows and goes into the accumulator record. It runs as its
      // own Spark job before the write.
      finalDFCount = finalDf1.count()
      // The output goes, with PREFERRED_MODE, to the same directory the existing rows were read
      // from.
      finalDf1.coalesce(ApplicationConstants.PREFERRED_COALESCE_FACTOR)
        .write
        .mode(ApplicationConstants.PREFERRED_MODE)
            .format(ApplicationConstants.PARQUET_FORMAT)
        .save(partitionedParsedDirPath.toString)

    } else {

      ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"if partitio9n does not exists it is getting created here $partitionedParsedDirPath")
      partitionExists = false
      ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"creating partitionedParsedDirPath $partitionedParsedDirPath")
      // The directory is created before the write so that the later partition query can point at
      // it.
      HdfsUtils.createDir(partitionedParsedDirPath)

      val finalDf= finalDfWithoutTS.withColumn(FeedConstants.TIMESTAMP, current_timestamp())
      val finalDf1 = finalDf.select(finalDf.columns.map(c => col(c).cast(StringType)): _*)
      finalDFCount = finalDf1.count()
      finalDf1.coalesce(ApplicationConstants.PREFERRED_COALESCE_FACTOR)
        .write
        .mode(ApplicationConstants.PREFERRED_MODE)
        .format(ApplicationConstants.PARQUET_FORMAT)
        .save(partitionedParsedDirPath.toString)

      val partitionMonth=HiveUtils.getMonthOfYearForPartition
      // Fills <tab>, <clsid>, <partm> and <loc> in the template; for table "db.t" and cluster "c1"
      // the first two become "db.t" and "c1". replaceAll treats "$" and "\" in a replacement as
      // special characters.
      val partitionQuery = FeedConstants.ADD_PARTITION_QUERY_PH.replaceAll("<tab>", parsed_dir_tab(1)).replaceAll("<clsid>", clusterId).replaceAll("<partm>", partitionMonth).replaceAll("<loc>", partitionedParsedDirPath.toString)
      ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"Runing alter command $partitionQuery")
      ApplicationConfig.spark.sql(partitionQuery)
    }

    //Update Accumulator - Formatted and Parsed
    ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"The parsed directory $partitionedParsedDirPath")

    // Seven pipe-terminated values are added in a fixed order: cluster id, row count, four NA
    // fields, then control type with feed name. For cluster "c1" and 5 new rows that is "c1|",
    // "5|", "NA|" four times, then the type and feed.
    ApplicationConfig.acc.add(s"$clusterId|")
    ApplicationConfig.acc.add(s"$finalDFCount|")
    ApplicationConfig.acc.add(s"NA|")
    ApplicationConfig.acc.add(s"NA|")
    ApplicationConfig.acc.add(s"NA|")
    ApplicationConfig.acc.add(s"NA|")
    ApplicationConfig.acc.add(s"${ApplicationConfig.control_type} $feedName|")
    ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"The accumulator ${ApplicationConfig.acc.value}")
    (partitionedParsedDirPath)
  }

  /**
   * Rebuilds the enriched partition from everything in the parsed partition, including rows
   * appended in earlier runs, not just the rows of this run.
   */
  def enrichParsedDataAndWriteToPartitionDir(parsedPartitionDirPath: org.apache.hadoop.fs.Path): Unit = {

    // reading value from properties file    
      val properties = new Properties()
      // IMPALA_EXEC_TH_VALUE, the duration threshold in minutes used below, comes from this
      // properties file on HDFS.
      val inStream = HdfsUtils.getPropertiesFromFile(FeedConfig.properties_file_path)
      properties.load(inStream)
      inStream.close()
	  
      val queryStateRunning=properties.getProperty("QUERY_STATE_RUNNING")
      ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"*******************The QUERY_STATE_RUNNING as read from properties file is as follows $queryStateRunning")
      ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"The parsed idr path being used in the enrichment method is $parsedPartitionDirPath")
      
	  ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"the parameters used in the enrichment are ${ApplicationConstants.PARQUET_FORMAT},${ApplicationConstants.PARQUET_FORMAT},${ApplicationConstants.HEADER_VALUE},${ApplicationConstants.INFERSCHEMA},${ApplicationConstants.INFERSCHEMA_VALUE},$parsedPartitionDirPath")
	  // The parsed columns were stored as strings, so dividing DURATION_MILLIS by 60000 casts it
	  // to a number. 125000 gives 2.083 after rounding to three places, and a non-numeric value
	  // gives null.
	  val parsedDataDf = ApplicationConfig.spark.read.format(ApplicationConstants.PARQUET_FORMAT).option(ApplicationConstants.HEADER, ApplicationConstants.HEADER_VALUE).option(ApplicationConstants.INFERSCHEMA, ApplicationConstants.INFERSCHEMA_VALUE).load(parsedPartitionDirPath.toString)
	  
	  // converting the milliseconds into Min
	  val ParsedDataToMinDf = parsedDataDf
        .withColumn(FeedConstants.DURATION_MINS, round((col(FeedConstants.DURATION_MILLIS) / 60000), 3))
        .drop(FeedConstants.DURATION_MILLIS)

	  ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"the second set of arguments in the enrichment are ${ApplicationConstants.ALLOCATED_CONTAINERS_COL} ${FeedConstants.THRESHOLD_CHECK_VALUE} ${FeedConstants.ALLOCATED_CONTAINERS_COL_VAL} ${ApplicationConstants.ALLOCATED_VCORES_COL} ${FeedConstants.ALLOCATED_VCORES_COL_VAL} ${ApplicationConstants.ALLOCATED_MEMRY_MB_COL} ${FeedConstants.ALLOCATED_MEMRY_MB_COL_VAL} ${ApplicationConstants.PENDING_CONTAINERS_COL} ${FeedConstants.PENDING_CONTAINERS_COL_VAL} ${ApplicationConstants.PENDING_VCORES_COL} ${FeedConstants.PENDING_VCORES_COL_VAL} ${ApplicationConstants.PENDING_MEMORY_MB_COL} ${FeedConstants.PENDING_MEMORY_MB_COL_VAL} ${FeedConstants.DEFAULT_VALUE}")
	  // Only RUNNING queries longer than IMPALA_EXEC_TH_VALUE minutes get TH_FLAG. If that
	  // property is missing, getProperty gives null, the condition is null, and the row gets
	  // DEFAULT_FLAG.
	  val enrichedParsedDataDf = ParsedDataToMinDf
        .withColumn(FeedConstants.TH_FLAG_QUERY_STATE, when(((col(FeedConstants.QUERY_STATE) === FeedConstants.QUERY_STATE_RUNNING) && (col(FeedConstants.DURATION_MINS) > properties.getProperty("IMPALA_EXEC_TH_VALUE"))), FeedConstants.TH_FLAG ).otherwise(FeedConstants.DEFAULT_FLAG))
          .select(FeedConstants.QUERY_ID,FeedConstants.STATEMENT,FeedConstants.QUERY_TYPE,FeedConstants.QUERY_STATE,FeedConstants.START_TIME,FeedConstants.END_TIME,FeedConstants.ROWS_PRODUCED,FeedConstants.USER,FeedConstants.DB,FeedConstants.DURATION_MINS,FeedConstants.TIMESTAMP,FeedConstants.TH_FLAG_QUERY_STATE)
        .withColumnRenamed(FeedConstants.DB,FeedConstants.DATABASE_NAME)

     // DURATION_MINS is numeric at this point, so this cast keeps every stored enriched column a
     // string, matching the parsed table.
     val enrichedDf = enrichedParsedDataDf.select(enrichedParsedDataDf.columns.map(c => col(c).cast(StringType)): _*)

      ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"the enriched directory with table $enrichedDir  ")
      // Same "directory:table" layout as parsedDir; index 1 is read by the log line below, so a
      // value without a colon fails here.
      val enriched_dir_tab=enrichedDir.split(":")
      ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"the enrichment directory ${enriched_dir_tab(0)} and table name ${enriched_dir_tab(1)}")
      val partitionedEnrichedDirPath = HdfsUtils.getHivePartitionDirectory(enriched_dir_tab(0), clusterId)
      ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"the partioned enriched directory path need to be checked here $partitionedEnrichedDirPath")
      var enrichedPartitionExsists = false
      // Both branches write the same frame in the same way with OVERWRITE_MODE. Only the else
      // branch creates the directory and registers the partition, because an existing directory is
      // treated as already registered.
      if (ApplicationConfig.fs.exists(partitionedEnrichedDirPath)) {
        ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"checking if the enriched partition directory is existing or not $partitionedEnrichedDirPath")
        enrichedPartitionExsists = true
        // Writing the Enriched Data frame
        enrichedDf
          .coalesce(ApplicationConstants.PREFERRED_COALESCE_FACTOR)
          .write
          .mode(ApplicationConstants.OVERWRITE_MODE)
          .format(ApplicationConstants.PARQUET_FORMAT)
          .save(partitionedEnrichedDirPath.toString)
      } else {
        ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"if the enriched partition directory is not existing it is created here  $partitionedEnrichedDirPath")
        HdfsUtils.createDir(partitionedEnrichedDirPath)
        
        enrichedPartitionExsists = false
        // Writing the Enriched Data frame
        enrichedDf
          .coalesce(ApplicationConstants.PREFERRED_COALESCE_FACTOR)
          .write
          .mode(ApplicationConstants.OVERWRITE_MODE)
          .format(ApplicationConstants.PARQUET_FORMAT)
          .save(partitionedEnrichedDirPath.toString)

        //Add the new partition to the enriched table
        val partitionMonth=HiveUtils.getMonthOfYearForPartition
        // Uses the same template and replacements as the parsed table, with the enriched table
        // name and location.
        val enrichedQuery = FeedConstants.ADD_PARTITION_QUERY_PH.replaceAll("<tab>", enriched_dir_tab(1)).replaceAll("<clsid>", clusterId).replaceAll("<partm>", partitionMonth).replaceAll("<loc>", partitionedEnrichedDirPath.toString)
        ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"Running alter command $enrichedQuery")
        ApplicationConfig.spark.sql(enrichedQuery)
      }
  }

  def getThresholdRecordsFromRawData(commands: String): DataFrame = {
    ???
  }

  // Flattens nested arrays and structs recursively, one field per pass
  def flattenMultiLineJson(df: DataFrame): DataFrame = {
    // Scans the top-level fields in order and rewrites the frame at the first array or struct it
    // finds. It then recurses on the result until no nested field is left.
    val fields = df.schema.fields
    val fieldNames = fields.map(x => x.name)
    // Each nested case returns, so a pass handles one field; a frame with only flat fields falls
    // through to return df unchanged.
    for (i <- 0 to fields.length-1) {
      val field = fields(i)
      val fieldtype = field.dataType
      val fieldName = field.name
      fieldtype match {
        case arrayType: ArrayType =>
          val fieldNamesExcludingArray = fieldNames.filter(_ != fieldName)
          // explode_outer yields one row per element and keeps rows whose array is null or empty
          // as a single null row. Two array fields thus multiply the rows. The exploded column
          // moves to the end of the select list.
          val fieldNamesAndExplode = fieldNamesExcludingArray ++ Array(s"explode_outer($fieldName) as $fieldName")
          val explodedDf = df.selectExpr(fieldNamesAndExplode: _*)
          return flattenMultiLineJson(explodedDf)

        case structType: StructType =>
          // A struct named queries_attributes with child oom becomes the path
          // queries_attributes.oom, and the alias below turns it into queries_attributes_oom.
          val childFieldnames = structType.fieldNames.map(childname => fieldName +"." +childname)
          val newfieldNames = fieldNames.filter(_ != fieldName) ++ childFieldnames
          // Every remaining name goes through col, which reads a dotted name as a nested path, so
          // top-level names that contain dots are treated the same way.
          val renamedcols = newfieldNames.map(x => (col(x).as(x.replace(".", "_"))))
          val flattenedDf = df.select(renamedcols: _*)
          return flattenMultiLineJson(flattenedDf)
        case _ =>
      }
    }
    // Reached only when no field is an array or struct.
    df
  }

  override def apply(): Unit = {
    // && short-circuits, so the control file is deleted only after validation passes, and deletion
    // comes before any data is fetched.
    if (validateFeedEntry(feedEntry) && deleteSuccessControlFile(successControlDirPath, feedName)) {
      val tempDirPath = getRawDataFromRestCallAndWriteToTempDir()
        ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + "Second call in apply")
        // Check if the Json file is empty -- start
          val raw_data_df =ApplicationConfig.spark.read.format(ApplicationConstants.JSON_FORMAT).option("multiline","true").load(tempDirPath.toString)
          // {"queries": []} gives size 0 and fails the filter, and a null array also fails > 0. A
          // file with no queries field at all makes col resolution throw an AnalysisException.
          val raw_data_df_len_chk = raw_data_df.withColumn("arrayLengthCol", functions.size(functions.col("queries")))
          val nonEmptyQueriesDf = raw_data_df_len_chk.filter(functions.col("arrayLengthCol") > 0)
          // Empty means no row has a non-empty queries array. Parsing and enrichment are then
          // skipped, so no partition is created or registered in this run.
          if (nonEmptyQueriesDf.isEmpty) {
                       ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + "Empty Json")

                       //Update Accumulator - only when JsoN is epmpty for Formatted and Parsed stats to be 0
                      var finalDFCount = 0
                      // Adds the same seven-value record as the parsing step, with a count of 0,
                      // so a stats record is still written when there is no data.
                      ApplicationConfig.acc.add(s"$clusterId|")
                      ApplicationConfig.acc.add(s"$finalDFCount|")
                      ApplicationConfig.acc.add(s"NA|")
                      ApplicationConfig.acc.add(s"NA|")
                      ApplicationConfig.acc.add(s"NA|")
                      ApplicationConfig.acc.add(s"NA|")
                      ApplicationConfig.acc.add(s"${ApplicationConfig.control_type} $feedName|")
                      ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + s"The accumulator ${ApplicationConfig.acc.value}")

                  } else {

                    // Check if the Json file is empty -- end
                    val parsedPartitionDirPath = parseRawDataAndWriteToPartitionDir(tempDirPath)
                    ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + "third call in apply")

                    // Enriches from the parsed partition path that the parsing step just wrote.
                    enrichParsedDataAndWriteToPartitionDir(parsedPartitionDirPath)
                    
                  }
    } else {
      throw new InvalidConfigEntryException(s"Missing values in feed config file for feed $feedName.")
    }
    
  }
}
