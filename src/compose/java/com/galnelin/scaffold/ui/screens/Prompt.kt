package com.galnelin.scaffold.ui.screens

/** 一句可复用的提示词 */
private data class Prompt(val title: String, val text: String)
