/*
 * Outcome of one command: success flag, stdout, stderr and exit code.
 */
package com.galnelin.scaffold.root

data class SuResult(
    val success: Boolean,
    val stdout: String,
    val stderr: String,
    val exitCode: Int,
)
