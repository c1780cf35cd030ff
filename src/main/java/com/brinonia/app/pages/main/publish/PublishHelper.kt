/*
 * Loads and clears the cached publish draft and turns draft text into display sections.
 * splitContent cuts the text at quoted brace markers and puts the given image paths, as image
 * sections, between the text sections.
 */
package com.brinonia.app.pages.main.publish

import android.content.Context
import com.brinonia.app.models.PhotoSection
import com.brinonia.app.models.PublishDraftModel
import com.brinonia.app.models.Section
import com.brinonia.app.util.CacheStore
import com.google.gson.Gson

object PublishHelper {

    private val gson = Gson()

    fun loadDraft(context: Context): PublishDraftModel {
        val cache = CacheStore.getInstance(context)
        return try {
            val json = cache["draft_article"]
            // Gson returns null for a null string, so a missing entry becomes an empty draft;
            // malformed JSON throws and is caught below with the same result.
            gson.fromJson(json, PublishDraftModel::class.java)
                    ?: PublishDraftModel()
        } catch (e: Throwable) {
            PublishDraftModel()
        }
    }

    fun clearDraft(context: Context) {
        CacheStore.getInstance(context).remove("draft_article")
    }

    fun collapseWhitespace(src: String): String {
        return Regex("\\s+").replace(src, " ").trim()
    }

    fun splitContent(content: String, images: ArrayList<String>?): ArrayList<Section> {
        // Markers are a quote, braces holding only digits, then a quote, e.g. '{0}'. The digits
        // are never read, so the Nth marker takes images[N]; "a'{0}'b" with images [x] gives text
        // a, image x, text b.
        val parts = content.split(Regex("('\\{[0-9]*\\}')"))
        val sections = arrayListOf<Section>()
        parts.forEachIndexed { i, text ->
            sections.add(Section(type = 10, content = text))
            if (i < parts.size - 1 && images != null && images.size > i) {
                sections.add(Section(type = 11, imgContent = PhotoSection(src = images[i])))
            }
        }
        // Empty text parts are dropped but their neighbouring images stay; surviving text sections
        // are changed in place, turning whitespace before a newline into a blank line.
        return ArrayList(sections.filter {
            !(it.type == 10 && it.content.isEmpty())
        }.map {
            if (it.type == 10) {
                it.content = it.content.replace(Regex("\\s+\\n"), "\n\n")
            }
            it
        })
    }
}
