/*
 * Value record: a file id, its text content and modification time.
 */
package app.game

data class DriveFile(val id: String, val content: String, val modTime: Long)
