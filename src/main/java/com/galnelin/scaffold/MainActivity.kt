/*
 * Sets a RootLayout as the content, drawn edge to edge behind transparent system bars, and routes
 * SAF picker results to a ChatComposerView found in the view tree. onActivityResult searches the
 * content tree for the composer, then hands it either the picked workspace tree URI or the list of
 * picked file URIs.
 */
package com.galnelin.scaffold

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import com.galnelin.scaffold.ui.RootLayout
import com.galnelin.scaffold.ui.screens.ChatComposerView

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content can draw under the bars only once decor stops fitting system windows, so the
        // transparent bar colours below depend on this call.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        setContentView(RootLayout(this))
    }

    /** 深入 content 视图树找到 ChatComposerView（可能在嵌套 layout 里）。 */
    private fun findComposer(): ChatComposerView? {
        val content = findViewById<ViewGroup>(android.R.id.content)
        return content?.let { findInTree(it) }
    }

    /**
     * Depth-first pre-order search: if several composers exist, the first one in child order wins.
     */
    private fun findInTree(v: View): ChatComposerView? {
        if (v is ChatComposerView) return v
        if (v is ViewGroup) {
            for (i in 0 until v.childCount) {
                findInTree(v.getChildAt(i))?.let { return it }
            }
        }
        return null
    }

    /** SAF 回调：工作目录 + 文件。找不到输入框就丢弃。 */
    @Deprecated("SAF 回调")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val c = findComposer() ?: return
        when (requestCode) {
            ChatComposerView.REQ_TREE -> c.onWorkspacePicked(data?.data)
            ChatComposerView.REQ_FILES -> {
                // A single pick arrives in data.data and a multi-pick in clipData, so both are
                // gathered. A null intent yields an empty list.
                val uris = mutableListOf<Uri>()
                data?.data?.let { uris.add(it) }
                data?.clipData?.let { clip ->
                    for (i in 0 until clip.itemCount) uris.add(clip.getItemAt(i).uri)
                }
                c.onFilesPicked(uris)
            }
        }
    }
}
