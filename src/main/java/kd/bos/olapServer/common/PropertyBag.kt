package kd.bos.olapServer.common

/**
 * Read-only view of a property map; Jackson writes it as a map.
 */
open class ImmutablePropertyBag(map: MutableMap<String, String>) : Map<String, String> by map

/**
 * Mutable property map (a command's properties).
 */
class PropertyBag : HashMap<String, String>()
