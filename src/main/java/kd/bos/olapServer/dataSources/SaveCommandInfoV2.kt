package kd.bos.olapServer.dataSources

// Body format V2: the V3 stream of arrays, with plain member names.
class SaveCommandInfoV2(dimensions: MutableList<String> = mutableListOf(), measures: MutableList<String> = mutableListOf(),
                        fixedDimensions: MutableList<FixedDimension> = mutableListOf()) : SaveCommandInfo(dimensions, measures, fixedDimensions)
