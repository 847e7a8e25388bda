/*
 * Global mutable alert settings; each field stays null until some caller assigns it.
 */
package com.bt.haas.zither.config

import org.apache.hadoop.fs.Path

object AlertConfig {

  var alert_config_file_path: Path = _
  var alert_name: String = _

  var properties_file_path: Path = _
  var keytab_file_path: Path = _

}
