package kd.bos.olapServer.metadata

import kd.bos.olapServer.collections.objectModel.ImmutableArray

/**
 * Base of the rules that keep aggregation and storage away from some member combinations.
 * xId is the id of the rule's builder object in the metadata database.
 */
abstract class AggShieldRule(val xId: Int, override val name: String) : IMetadataItem

/**
 * A named set of shielded dimensions; id -1 marks a generated list.
 */
class BlackList(val id: Int, val name: String, val dimensions: ImmutableArray<Dimension>)

/**
 * Data-partition rule: pairs of (black list, excepted Period members), one set for storage and
 * one for aggregation.
 */
class GroupAndMultiRule(xId: Int, name: String, val pastPeriods: Array<String>, val periodDimension: Dimension,
                        val storedShieldRules: Array<Pair<BlackList, Array<Member>>>,
                        val aggShieldRules: Array<Pair<BlackList, Array<Member>>>) : AggShieldRule(xId, name)
