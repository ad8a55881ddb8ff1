package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

// Restores cubeName from the backup stream sent with the command; with logPath, the command log
// there is replayed after it.
class RecoveryCommandInfo @JsonCreator constructor(@JsonProperty("cubeName") val cubeName: String) : CommandInfo() {
    var logPath: String? = null
}
