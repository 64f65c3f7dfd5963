// Stands in for kotlinx.serialization's JSON tree under its shrunk names: c11 = JsonElement, d11.a = JsonPrimitive,
// q11 = JsonObject.
package unnamed

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

typealias c11 = JsonElement

typealias q11 = JsonObject

object d11 {
    fun a(value: String?) = JsonPrimitive(value)
}
