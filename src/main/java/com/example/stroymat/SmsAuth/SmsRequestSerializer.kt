/*
 * Writes an SmsRequest as the JSON body that SmsService sends. It renames from to number and to to
 * destination, keeps text, and leaves out route.
 */
package com.example.stroymat.SmsAuth

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

class SmsRequestSerializer : JsonSerializer<SmsRequest> {
    override fun serialize(src: SmsRequest?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        val jsonObject = JsonObject()
        // A null source gives an empty object {} rather than JSON null.
        src?.let {
            jsonObject.addProperty("number", it.from)  // from number
            jsonObject.addProperty("destination", it.to)  // to number
            jsonObject.addProperty("text", it.text)  // message text
        }
        return jsonObject
    }
}
