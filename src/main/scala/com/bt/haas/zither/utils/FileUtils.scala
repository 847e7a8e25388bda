package com.bt.haas.zither.utils

import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Calendar

import com.bt.haas.zither.config.ApplicationConfig.{acc, baseDir, fs, housekeepingType, logger, sizePerFile, spark, thresholdRetentionDays, ARCHIVEDIR}
import com.bt.haas.zither.constants.ApplicationConstants.{AUDIT_DATE_TIME_FORMAT, CSV_FORMAT, FILES_TO_IGNORE, FORMATTER, HEADER, HEADER_VALUE, HOUSEKEEPING_CONTROL_TYPE, HOUSEKEEPING_CONTROL_TYPE_ARCHIVE, HOUSEKEEPING_CONTROL_TYPE_COMPACT, HOUSEKEEPING_CONTROL_TYPE_DELETE, PARQUET_FORMAT, SAVE_MODES}
import com.bt.haas.zither.exceptions.{InvalidFileFormatException, InvalidSaveModeException, PathDoesNotExist}
import org.apache.hadoop.fs.permission.FsPermission
import org.apache.hadoop.fs.{FSDataOutputStream, Path}
import org.apache.spark.sql.DataFrame

import scala.collection.mutable.ListBuffer

/**
 *
 * This Scala Object consists of the utility methods to perform operations on DataFrame and HDFS File System.
 *
 */
object FileUtils {

  // Returns true if the file name contains any of the configured names to ignore
  private def ignoreFile(fileName: String) : Boolean = {
    var flag = false
    FILES_TO_IGNORE.split(",").foreach(
      elem => {
        // This is a substring match against each comma-separated entry, not an exact name match.
        if(fileName.contains(elem)) {
          flag = true
        }
      }
    )
    flag
  }

  /**
   *
   * This function is used for appending newly arrived file names to control file existing in HDFS at filePath.
   *
   * @param filePath Path of the control file where the data needs to be appended
   * @param buffer   ListBuffer containing the newly arrived file names
   */
  def appendDataToFile(filePath: Path, buffer: ListBuffer[String]): Unit = {
    val fsDataOutputStream: FSDataOutputStream = fs.append(filePath)
    val writer: PrintWriter = new PrintWriter(fsDataOutputStream)
    writer.append(buffer.toList.mkString("\n"))
    // A trailing newline makes the next append start on its own line. An empty buffer writes just
    // a newline.
    writer.append("\n")
    writer.flush()
    // hflush pushes the bytes to the datanodes before the streams are closed.
    fsDataOutputStream.hflush()
    writer.close()
    fsDataOutputStream.close()
  }

  /**
   *
   * This function is used for appending string to control file existing in HDFS at filePath.
   *
   * @param filePath Path of the control file where the data needs to be appended
   * @param string   String that is to be appended
   */
  def appendDataToControlFile(filePath: Path, string: String): Unit = {
    logger.info(FORMATTER + s"appending $string")
     val fsDataOutputStream: FSDataOutputStream = fs.append(filePath)
    val writer: PrintWriter = new PrintWriter(fsDataOutputStream)
    // No newline is added, so the caller controls line breaks in the control file.
    writer.append(string)
    writer.flush()
    fsDataOutputStream.hflush()
    writer.close()
    fsDataOutputStream.close()
  }

  /**
   *
   * This function is used for the creating a file in the HDFS from the dataframe based on format and mode specified.
   *
   * @param df       Input dataframe
   * @param path     Path where the dataframe is written
   * @param format   File format to be written to the HDFS.
   * @param mode     Save mode of the dataframe writer
   * @param coalesceFactor  Coalesce factor for the Dataframe partitions to be written
   *
   */
  @throws(classOf[InvalidFileFormatException])
  @throws(classOf[InvalidSaveModeException])
  def writeDataframeToFile(df: DataFrame, path: String, format: String, mode: String,coalesceFactor:Int): Unit = {
    logger.info(FORMATTER + s"IWriteDataframe method call from fileutils $path")
    // The save mode is checked case-insensitively before the format. An unknown mode throws to the
    // caller.
    if (SAVE_MODES.contains(mode.toLowerCase)) {
      try {
        format.toLowerCase match {
          case CSV_FORMAT =>
            df.coalesce(coalesceFactor)
              .write
              .mode(mode)
              .option(HEADER, HEADER_VALUE)
              .csv(path)
          case PARQUET_FORMAT =>
            df.coalesce(coalesceFactor)
              .write
              .mode(mode)
              .parquet(path)
          case _ =>
            throw InvalidFileFormatException(s"File format: $format invalid while writing dataFrame to path" +
              s"$path")
        }
      } catch {
        // An unknown format is printed here and passed on to the caller.
        case e: InvalidFileFormatException =>
          e.printStackTrace()
          throw e
      }
    } else {
      throw InvalidSaveModeException(s"Invalid Save mode: $mode while writing DataFrame in path: $path." +
        s"Only append and onerwrite allowed.")
    }
  }

  /**
   *
   * This functions is used for performing housekeeping by deleting all the files from the directory whose age is above than
   * the age mentioned in thresholdRetentionDays.
   *
   * @param thresholdDays   Maximum age of the file above which file will be deleted
   * @param directoryPath  Path of the directory from where the files needs to be deleted
   *
   */
  def deleteOldFiles(thresholdDays: Int, directoryPath:Path): Unit = {

    logger.info(FORMATTER + s"DIR PATH: $directoryPath")
    logger.info(FORMATTER + s"THRESHOLD VALUE (days): $thresholdDays")

    var oldFileCount=0

    val currMillis = System.currentTimeMillis()

    // The listing is recursive, so files in subdirectories are aged and deleted too. Directories
    // themselves are never removed.
    val files = fs.listFiles(directoryPath, true)

    while (files.hasNext){
      val thisFile = files.next()

      //EPOCH time difference in days
      val diff = (currMillis - thisFile.getModificationTime()) / (1000 * 60 * 60 * 24)
      logger.info(FORMATTER + s"DIFF = " + diff)
      // Whole days since last modification, rounded down: 36 hours gives 1. A file is removed only
      // when that exceeds thresholdDays, so a threshold of 1 needs at least 2 full days. A
      // threshold of 0 removes every file listed.
      if (diff > thresholdDays || thresholdDays == 0) {
        logger.info(FORMATTER + "Deleting File: " + thisFile.getPath()  +"...")
        oldFileCount=oldFileCount+1
        //deleting the file
        fs.delete(thisFile.getPath(), false)
      }
    }
    // audit Logs
    acc.add(HOUSEKEEPING_CONTROL_TYPE + " " + HOUSEKEEPING_CONTROL_TYPE_DELETE + "|")
    acc.add("NA" + "|")
    acc.add("NA" + "|")
    acc.add(oldFileCount + "|")
    acc.add("NA" + "|")
    acc.add(directoryPath.toString + "|")
  }

  /**
    *
    * This functions is used for performing compaction by merging all the small files to more optimal size.
    *
    * @param dir   Path of the directory where compaction has to be done
    * @param fileFormat   file format for the files to be merged
    * @param sizePerFile  Optimal size of a hdfs file
    *
    */
  def compactSmallFiles(dir: Path, fileFormat: String, sizePerFile: Int) = {
        if(fs.exists(dir) && fs.listFiles(dir,false).hasNext) {

    logger.info(FORMATTER + "InSIDE compactSmallFiles method " + dir + " " + fileFormat + " " + sizePerFile)
     // Listed before the compacted output is written. The listing is non-recursive, so the temp
     // subdirectory is never among the files deleted.
     val oldFiles = fs.listFiles(dir,false)
    var oldFileCount=0
      logger.info(FORMATTER + "compaction has started")
      logger.info(FORMATTER + "Compacting dir: " + dir)
    val tempDir = dir.toString + "/temp"
    if (fs.exists(dir)) {
      val compactionFactor = getCompactionFactor(dir, sizePerFile)
        logger.info(FORMATTER + "Compaction Factor: " + compactionFactor)
        fileFormat match {
          case PARQUET_FORMAT =>
            logger.info(FORMATTER + "Compacting Parquet...")
            val oldData = spark.read.parquet(dir.toString)
            val oldDataCount = oldData.count()
            logger.info(FORMATTER + s"Old data file count $oldDataCount")
            logger.info(FORMATTER + s"Moving files from $dir to $tempDir")
            oldData.coalesce(compactionFactor).write.parquet(tempDir)
            logger.info(FORMATTER + "Parquet files have been moved to temp dir with compaction")

          case CSV_FORMAT =>
            spark.read.option(HEADER, HEADER_VALUE).csv(dir.toString)
              .coalesce(compactionFactor)
              .write
              .option(HEADER, HEADER_VALUE)
              .csv(tempDir)
            logger.info(FORMATTER + "CSV files compaction done!")

          case _ =>
            println(s"Error in compacting small files.")

        }
      // Checking whether the file record has moved to temp directory
      if(spark.read.format(fileFormat).option(HEADER, HEADER_VALUE).load(dir.toString).count() == spark.read.format(fileFormat).option(HEADER, HEADER_VALUE).load(tempDir).count()){
        while (oldFiles.hasNext){
          oldFileCount=oldFileCount+1
          val thisFile = oldFiles.next().getPath
          logger.info(FORMATTER +s"Deleting file $thisFile")
          fs.delete(thisFile, false)
          logger.info(FORMATTER +s"oldFileCount $oldFileCount")
        }
          logger.info(FORMATTER +"The old data files have been deleted ")
        logger.info(FORMATTER +s"Copying data from $tempDir to $dir...")
        val newFiles = fs.listFiles(new Path(tempDir),false)
        while (newFiles.hasNext){
          val thisFile = newFiles.next().getPath
          // The _SUCCESS marker written by Spark is not copied back into the data directory.
          if(!thisFile.getName.contains("_SUCCESS")) {
            logger.info(FORMATTER + s"Copying file $thisFile ro $dir")
            HdfsUtils.copyFilesWithinHdfs(thisFile, dir)
          }
        }
      }
      else{
          logger.info(FORMATTER + "File count mismatch. Compaction Failed..!")

      }
      //clearing temp directory and files
        logger.info(FORMATTER + s"Deleting temp dir: $tempDir")
      // The temp directory is removed recursively on both the success and mismatch paths.
      fs.delete(new Path(tempDir), true)
    } else {
      println(s"Path does not exist: $dir")
    }
    val compactFileRecords: DataFrame = spark.read.format(fileFormat).load(dir.toString)

    var compactFileCount=0

    val compactFiles = fs.listFiles(dir,false)

      while (compactFiles.hasNext){
        compactFileCount=compactFileCount+1
        compactFiles.next()
      }
    logger.info(FORMATTER +s"compactFileCount $compactFileCount")

    // Old files minus files now present. For example, 40 deleted and 5 copied back gives 35.
    // oldFileCount only advances in the delete loop.
    val compactFileCnt=(oldFileCount-compactFileCount)
      logger.info(FORMATTER +s"compactFileCnt $compactFileCnt")

      // audit logs
    acc.add(HOUSEKEEPING_CONTROL_TYPE + " " + HOUSEKEEPING_CONTROL_TYPE_COMPACT + "|")
    acc.add("NA" + "|")
    acc.add("NA" + "|")
    acc.add("NA" + "|")
    acc.add(compactFileCnt + "|")
    acc.add(dir.toString + "|")
  }
        else{
          logger.info(FORMATTER + s"No files to compact under dir: $dir")
        }
  }

  /**
   *
   * This functions is used for performing data archival by moving data from current location to archive directory
   *
   * @param dir   Path of the directory from where the data to be archived
   *
   */
  def archiveAllFiles(dir: Path) = {

    logger.info(FORMATTER + s"the source directory fro the archival is $dir")
    if(fs.exists(dir)){
      logger.info(FORMATTER + s"the source directory for the archival is $dir is not empty")
      val thresholdDays=thresholdRetentionDays
      logger.info(FORMATTER + s"Deleting files from dir $dir older than $thresholdDays")
      val currMillis = System.currentTimeMillis()
      val files = fs.listFiles(dir, true)
      while (files.hasNext){
        val thisFile = files.next()

        //EPOCH time difference in days
        val diff = (currMillis - thisFile.getModificationTime()) / (1000 * 60 * 60 * 24)
        // The same whole-day rule as deleteOldFiles applies: a threshold of 0 archives every file.
        if (diff > thresholdDays || thresholdDays == 0) {
          //moving the files to archive directory

          val feedName=dir.toString.split("/")(9)
          val clusterId=dir.toString.split("/")(10)
          val partition=dir.toString.split("/")(11)
          logger.info(FORMATTER + s"the feedname and cluster id details for archival $feedName $clusterId $partition $dir $thisFile" )
          val destinationDir = ARCHIVEDIR + "/" +feedName+"/"+clusterId+"/"+ partition
          val sourceDir = thisFile.getPath().toString
          logger.info(FORMATTER + s"source directory $sourceDir")
          // The destination is created on first use so that the move has a target directory.
          if(HdfsUtils.checkIfDirectoryExsists(new Path(destinationDir)))
          {
            logger.info(FORMATTER+ s"the data movement for the archival source is $sourceDir and destination is $destinationDir " )
            HdfsUtils.moveFileToDirectoryWithinHdfs(new Path(sourceDir),new Path(destinationDir))
          }
          else
          {
            logger.info(FORMATTER+ "else loop " )
            HdfsUtils.createDir(new Path(destinationDir))
            logger.info(FORMATTER+ s"the data movement for the archival source is $sourceDir and destination is $destinationDir " )
            HdfsUtils.moveFileToDirectoryWithinHdfs(new Path(sourceDir),new Path(destinationDir))

          }

        }
      }
    } else {
      println(s"Path does not exist: $dir")
    }
    // audit logs
    acc.add(HOUSEKEEPING_CONTROL_TYPE + " " + HOUSEKEEPING_CONTROL_TYPE_ARCHIVE + "|")
    acc.add("NA" + "|")
    acc.add("NA" + "|")
    acc.add("NA" + "|")
    acc.add("NA" + "|")
    acc.add(dir.toString + "|")
  }

  /**
   *
   * This function is used for deleting all the temporary feed files stored during the workflow of the application.
   *
   * @param rawTempDirPath   Path of the temp directory where temp feed files are stored.
   *
   */
  def deleteRawTempData(rawTempDirPath: Path): Unit = {
    if (fs.exists(rawTempDirPath)) {
      // The directory is recreated empty with default permissions, so later writes find it
      // present. A missing path throws instead.
      fs.delete(rawTempDirPath, true)
      fs.mkdirs(rawTempDirPath, FsPermission.getDirDefault())
    } else {
      throw PathDoesNotExist(s"Path: $rawTempDirPath")
    }
  }

  /**
   *
   * This function is used for finding the size of the dataframe that will be written to HDFS.
   *
   * @param df   Input DataFrame
   * @return     size of the dataframe
   *
   */
  def getDataFrameSize(df: DataFrame):Int = {
    val catalyst_plan = df.queryExecution.logical
    // This is the optimizer's size estimate, not the bytes actually written.
    val df_size_in_bytes = spark.sessionState.executePlan(catalyst_plan).optimizedPlan.stats.sizeInBytes
    (df_size_in_bytes / (1024 * 1024)).toInt
  }

  /**
   *
   * This function is used for determining the factor by which small files are to be compacted.
   *
   * @param path   path of the files
   * @param size   factor deciding optimal file size
   * @return     compaction factor
   *
   */
  def getCompactionFactor(path: Path, size: Int): Int = {
    val files = fs.listFiles(path,false)
    var sizeCount = 0L
    while(files.hasNext) {
      sizeCount = sizeCount + files.next().getLen
    }
    // Total size of the top-level files in whole MB, divided by the target MB per file, rounded
    // down. For example, 700 MB with size 128 gives 5 partitions. A size of 0 throws
    // ArithmeticException.
    val factor =((sizeCount/(1024*1024))/size)
    // Under one target size in total would give 0, and coalesce needs at least one partition.
    if (factor == 0 ){
      1
    }else{
      factor.toInt
    }
  }

  /**
   *
   * This function is used for setting the house keeping arguments from feed configs.
   *
   * @param baseDirPath   path of the base dir of file
   * @param thresholdDays   threshold days of file to be retained
   * @param housekeepingTypeName   type of the housekeeping activity
   * @param fileSizeMb   optimal hdfs file size in MB for compaction
   * @param archiveDir   archive directory for the historic data
   *
   */
  def setHousekeepingArgs(baseDirPath: String, thresholdDays: Int, housekeepingTypeName: String, fileSizeMb: Int, archiveDir: String) = {
    logger.info(FORMATTER + s"setting house keeping arguments Directory : $baseDirPath threshold_days : $thresholdDays housekeeping type $housekeepingTypeName post file size $fileSizeMb")
    // These calls overwrite shared configuration read by the housekeeping methods. fileSizeMb is in MB.
    baseDir = baseDirPath
    thresholdRetentionDays=thresholdDays
    housekeepingType=housekeepingTypeName
    sizePerFile=fileSizeMb
    ARCHIVEDIR=archiveDir
  }

  /**
   *
   * This function is used for getting current s timestamp.
   *
   * @return   current timestamp
   *
   */
  def getCurrentTimeStamp(): String={
    val now = Calendar.getInstance().getTime()
    // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
    val sdf = new SimpleDateFormat(AUDIT_DATE_TIME_FORMAT)
    sdf.format(now)
  }
}
