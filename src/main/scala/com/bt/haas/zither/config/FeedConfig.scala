package com.bt.haas.zither.config

import org.apache.hadoop.fs.Path

/**
 * Global mutable state; every field is null until assigned.
 */
object FeedConfig {
  /**
    * Contains the file path of the feed config.
    */
  var feed_config_file_path: Path = _

  var feed_name: String = _
  var jceks_file_path: String = _
  var cluster_names: String = _

  var keytab_file_path: Path = _
  var properties_file_path: Path = _
}
