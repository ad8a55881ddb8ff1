package kd.bos.olapServer.dataSources

// Body format V1: one record per line, {"dataValues":[...]} or [...].
class SaveCommandInfoV1 : SaveCommandInfo()
