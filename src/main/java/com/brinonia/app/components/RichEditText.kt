/*
 * Wraps the RichEditor WebView editor, inserting HTML through RE JavaScript calls and keeping a
 * copy of the editor HTML in html and its image sources in imageSrcs. setHtml turns inline quote
 * styles back into the quote class, loads the content, then calls getImageSrcArr to reread it. It
 * then rewrites each img tag with a full-width style and an onclick carrying its index.
 * applyQuoteStyle does the reverse swap for display.
 */
package com.brinonia.app.components

import android.content.Context
import android.util.AttributeSet
import jp.wasabeef.richeditor.RichEditor

/**
 * 富文本组件
 */
class RichEditText : RichEditor {

    constructor(context: Context) : super(context) {

    }

    // 布局用时
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // Only the attribute-set constructor, which layout inflation uses, loads this stylesheet.
        loadCSS("http://files.test.example/css/rich_style.css")
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private var html: String = ""
    /**
     * 引用样式
     */
    var quoteStyle: String = "background:#F9F9F9;border-left: 3px solid #F1E4D7;padding: 15px; color: #999999; font-size: 16px;"
    /**
     * 图片列表
     */
    private val imageSrcs = arrayListOf<String>()

    private fun insertBreak() {
        exec("javascript:RE.prepareInsert();")
        exec("javascript:RE.insertHTML('<br>');")
    }

    /**
     * Every two-argument insertImage call is wrapped by insertBreak, before and after.
     */
    override fun insertImage(trigger: String?, content: String?) {
        this.insertBreak()
        super.insertImage(trigger, content)
        this.insertBreak()
    }

    /**
     * 设置内容展示
     */
    fun applyQuoteStyle(putContent: String): String {
        var s = putContent
        val paragraphRegex = "<p class=\"quote\">.*?</p>"
        // Example: <p class="quote"><b>hi</b></p> loses its b tags, then the class becomes the
        // quoteStyle inline style; without DOTALL, a quote paragraph that spans a line break is
        // not matched.
        Regex(paragraphRegex).findAll(putContent).forEach { matchResult ->
            val paragraph = matchResult.value.replace("<b>", "").replace("</b>", "")
            s = s.replace(matchResult.value, paragraph)
        }
        s = s.replace("class=\"quote\"", "style=\"${quoteStyle}\"")
        return s
    }

    /**
     * 设置内容
     */
    override fun setHtml(contents: String?) {
        // Reverses applyQuoteStyle so the editor works with the quote class; null content becomes
        // an empty string.
        html = contents?.replace("style=\"$quoteStyle\"", "class=\"quote\"") ?: ""
        super.setHtml(html)

        // refreshes html from the editor and collects the image sources
        this.getImageSrcArr()
        val imgRegex = "<img.*?(?:>|/>)"
        var oldIdx = 0
        // oldIdx is the end of the current tag; after the replacement it moves by the length
        // difference. For example, a 20-char tag replaced by a 90-char tag shifts it by 70, so the
        // next search starts after the new tag; idx must match the order of imageSrcs.
        Regex(imgRegex).findAll(html).forEachIndexed { idx, matchResult ->
            oldIdx = html.substring(oldIdx).indexOf(matchResult.value) + oldIdx + matchResult.value.length
            val newTag = "<img style=\"width: 100%\" onclick=\"sdk.showDialog(${idx})\" src=\"${imageSrcs.get(idx)}\" >"
            html = html.replaceRange(oldIdx - matchResult.value.length, oldIdx, newTag)
            oldIdx += newTag.length - matchResult.value.length
        }
        super.setHtml(html)
    }

    /**
     * 图片列表
     */
    fun getImageSrcArr(): ArrayList<String> {
        this.html = getHtml()
        val imgRegex = "<img.*?(?:>|/>)"
        val srcRegex = Regex("src=\"([^\"]*?)\"")
        var oldIdx = 0
        imageSrcs.clear()
        Regex(imgRegex).findAll(html).forEach { matchResult ->
            oldIdx = html.substring(oldIdx).indexOf(matchResult.value) + oldIdx + matchResult.value.length
            // Drops the leading src=" (5 chars) and the closing quote, so src="a.png" gives a.png;
            // an img tag without src makes the !! throw.
            imageSrcs.add(srcRegex.find(matchResult.value)!!.value.subSequence(5, srcRegex.find(matchResult.value)!!.value.length - 1).toString())
        }
        return imageSrcs
    }

    /**
     * 插入水平线
     */
    fun insertHorizontalRule() {
        exec("javascript:RE.prepareInsert();")
        exec("javascript:RE.insertHTML('<hr>');")
    }

    /**
     * 插入引用
     */
    fun insertQuote() {
        exec("javascript:RE.prepareInsert();")
        exec("javascript:RE.insertHTML('<p class=\"quote\">&nbsp;</p></br>');")
    }

    /**
     * 清除html
     */
    fun resetContent() {
        exec("javascript:RE.setContent();")
    }
}
