package com.garsavan

import android.os.Looper
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** The backend stand-in (stubs/backend/server.py) on 127.0.0.1, with its own events log. */
class TestBackend : AutoCloseable {
    val eventsLog: File = File.createTempFile("events", ".jsonl")
    private val process = ProcessBuilder(
        "python3", "stubs/backend/server.py", "--host", "127.0.0.1", "--port", "0", "--events-log", eventsLog.path,
    ).redirectErrorStream(true).start()
    val url: String = process.inputStream.bufferedReader().readLine().substringAfter("listening on ").trim()

    fun events(): List<JsonObject> = eventsLog.readLines().filter { it.isNotBlank() }.map { Json.parseToJsonElement(it).jsonObject }

    fun eventTypes(): List<String> = events().map { it["type"]!!.jsonPrimitive.content }

    override fun close() {
        process.destroy()
    }
}

/** Runs the main looper until [condition] holds, or fails after [timeoutMs]. */
fun waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) fail("condition not met in ${timeoutMs}ms")
        Thread.sleep(20)
    }
}
