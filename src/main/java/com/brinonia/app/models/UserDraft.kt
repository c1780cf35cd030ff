package com.brinonia.app.models

/**
 * 草稿列表
 */
data class UserDraft(val drafts: ArrayList<UserDraftItem> = ArrayList())
