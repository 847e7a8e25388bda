/*
 * Holds one job id with its mapper count as a typed row.
 */
package com.bt.haas.zither.exclusiveAlerts

case class finalDfList(job_id: String, mapper_count: Long)
