package kd.bos.olapServer.dataSources

// Backs up the session's cube; it carries no options.
class BackupCommandInfo : CommandInfo()
