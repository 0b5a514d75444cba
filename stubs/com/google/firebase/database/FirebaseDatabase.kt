// Stand-in for the Firebase Realtime Database (com.google.firebase:firebase-database), which needs
// Google's servers. A small read-only store: the JSON tree in the file named by the system property
// `firebase.stub.database` (no property or no file: an empty tree), read afresh for each answer.
// References navigate it by '/'; listeners get one snapshot, posted to the main looper; a file that
// can't be read or parsed ends in onCancelled. getValue(Class) maps a node with Gson.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonParser
import java.io.File

class DatabaseException(message: String, cause: Throwable?) : RuntimeException(message, cause)

class DatabaseError(val message: String, private val cause: Throwable?) {
    fun toException() = DatabaseException(message, cause)
}

class DataSnapshot(val key: String?, private val node: JsonElement) {
    val children: Iterable<DataSnapshot>
        get() = if (node.isJsonObject) node.asJsonObject.entrySet().map { DataSnapshot(it.key, it.value) } else emptyList()

    fun <T> getValue(valueType: Class<T>): T? = Gson().fromJson(node, valueType)
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

class DatabaseReference internal constructor(private val path: List<String>) {
    private val listening = mutableSetOf<ValueEventListener>()

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        listening += listener
        post(listener) { listener in listening }
        return listener
    }

    fun addListenerForSingleValueEvent(listener: ValueEventListener) = post(listener) { true }

    fun removeEventListener(listener: ValueEventListener) {
        listening -= listener
    }

    private fun post(listener: ValueEventListener, stillListening: () -> Boolean) {
        Handler(Looper.getMainLooper()).post {
            if (!stillListening()) return@post
            val node = try {
                path.fold(readTree()) { node, key ->
                    if (node.isJsonObject) node.asJsonObject[key] ?: JsonNull.INSTANCE else JsonNull.INSTANCE
                }
            } catch (e: Exception) {
                listener.onCancelled(DatabaseError("Can't read the database: $e", e))
                return@post
            }
            listener.onDataChange(DataSnapshot(path.lastOrNull(), node))
        }
    }

    private fun readTree(): JsonElement {
        val file = System.getProperty("firebase.stub.database")?.let { File(it) }
        return if (file != null && file.exists()) JsonParser.parseString(file.readText()) else JsonNull.INSTANCE
    }
}

class FirebaseDatabase private constructor() {
    fun getReference(path: String) = DatabaseReference(path.split('/').filter { it.isNotEmpty() })

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance() = instance
    }
}
