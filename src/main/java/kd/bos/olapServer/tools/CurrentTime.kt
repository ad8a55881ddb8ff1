package kd.bos.olapServer.tools

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

private val timeFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS")

/**
 * Local time to the millisecond, e.g. "20240131235959123", used in report ids.
 */
val currentTime: String
    get() = LocalDateTime.now().format(timeFormatter)
