/*
 * Describes one attached image or file, with a random UUID id created whenever no id is passed in.
 */
package com.galnelin.scaffold.data

import java.util.UUID

data class Attachment(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val kind: Kind,
    val size: Long = 0L,
    val dataUrl: String = "",
    val uri: String = "",
    val truncated: Boolean = false,
) {
    enum class Kind { Image, File }
}
