/*
 * Lets the user report a piece of content handed in through the "payload" extra as a ReportCreate.
 * onCreate checks that payload, then binds views, loads the current report status and preview, and
 * wires listeners, in that order, because each later step touches views or the report that earlier
 * steps set. Images come back from the Hmage picker through onActivityResult into createImgs,
 * which drives the three preview slots. On submit, createImgs is compressed and posted with the
 * chosen reason. The result panel replaces the form once a report exists or has just been sent.
 */
package com.brinonia.app.pages.common

import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.AppCompatSpinner
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.base.BaseInputActivity
import com.brinonia.app.models.ReportCreate
import com.brinonia.app.models.ZanmsgRepostSource
import com.brinonia.app.util.ApiClient
import com.brinonia.app.util.CommonUtils
import com.brinonia.app.util.DialogUtils
import com.brinonia.app.util.ImageUtils
import com.fenmetro.hmage.HmageConfig
import com.fenmetro.hmage.picker.Hmage
import com.github.kittinunf.fuel.core.FileDataPart

/**
 * The report field is read with !! throughout, which relies on onCreate having finished the
 * activity whenever the payload is missing or has a zero id.
 */
class ReportActivity : BaseInputActivity() {

    private lateinit var backTV: TextView

    private lateinit var submitTV: TextView

    private lateinit var titleTV: TextView

    /**
     * Form panel; it is shown alternately with resultCL, so exactly one of the two is set visible
     * on each status change.
     */
    private lateinit var createCL: ConstraintLayout

    private lateinit var articleCL: ConstraintLayout
    private lateinit var articleCoverIV: ImageView
    private lateinit var articleTitleTV: TextView
    private lateinit var articleTimeTV: TextView

    private lateinit var postCL: ConstraintLayout
    private lateinit var postCoverFL: FrameLayout
    private lateinit var postCoverImageIV: ImageView
    private lateinit var postCoverCountTV: TextView
    private lateinit var postContentTV: TextView
    private lateinit var postTimeTV: TextView

    private lateinit var commentCL: ConstraintLayout
    private lateinit var commentAvatarIV: ImageView
    private lateinit var commentNameTV: TextView
    private lateinit var commentTimeTV: TextView
    private lateinit var commentContentTV: TextView

    private lateinit var createReasonS: AppCompatSpinner
    private lateinit var createDescET: EditText
    private lateinit var createImg1IV: ImageView
    private lateinit var createImg2IV: ImageView
    private lateinit var createImg3IV: ImageView

    private lateinit var resultCL: ConstraintLayout
    private lateinit var resultContentTV: TextView
    private lateinit var resultDoneTV: TextView

    /**
     * Images chosen in the picker, in slot order; replaced as a whole on each picker result, never
     * appended to.
     */
    private var createImgs: ArrayList<Hmage> = ArrayList()

    private var report: ReportCreate? = null

    /**
     * Must run before bindReport and setListeners, since both dereference these lateinit views.
     */
    private fun initViews() {
        backTV = findViewById(R.id.report_back)
        submitTV = findViewById(R.id.report_submit)
        titleTV = findViewById(R.id.report_title)
        createCL = findViewById(R.id.report_create)
        resultCL = findViewById(R.id.report_result)
        resultContentTV = findViewById(R.id.report_result_content)
        resultDoneTV = findViewById(R.id.report_result_done)
        articleCL = findViewById(R.id.report_article)
        articleCoverIV = findViewById(R.id.report_article_cover)
        articleTimeTV = findViewById(R.id.report_article_time)
        articleTitleTV = findViewById(R.id.report_article_title)
        postCL = findViewById(R.id.report_post)
        postCoverFL = findViewById(R.id.report_post_cover)
        postCoverImageIV = findViewById(R.id.report_post_cover_image)
        postCoverCountTV = findViewById(R.id.report_post_cover_count)
        postContentTV = findViewById(R.id.report_post_content)
        postTimeTV = findViewById(R.id.report_post_time)
        commentCL = findViewById(R.id.report_comment)
        commentAvatarIV = findViewById(R.id.report_comment_avatar)
        commentTimeTV = findViewById(R.id.report_comment_time)
        commentContentTV = findViewById(R.id.report_comment_content)
        commentNameTV = findViewById(R.id.report_comment_name)
        createReasonS = findViewById(R.id.report_create_reason)
        createDescET = findViewById(R.id.report_create_desc)
        createImg1IV = findViewById(R.id.report_create_img_1)
        createImg2IV = findViewById(R.id.report_create_img_2)
        createImg3IV = findViewById(R.id.report_create_img_3)

        /* reasons */
        val reasonAdapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            arrayOf(
                "请选择",
                "其他",
                "存在欺诈",
                "涉嫌抄袭",
                "色情",
                "不实信息",
                "违法犯罪"
            )
        )
        // Spinner position 0 is a placeholder: submit rejects it and the listener greys the button
        // for it.
        reasonAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        createReasonS.adapter = reasonAdapter
    }

    private fun setListeners() {
        backTV.setOnClickListener { finish() }

        createImg1IV.setOnClickListener {
            // The cap of 3 matches the three preview slots, and the current selection is passed so
            // the picker opens with it already chosen.
            HmageConfig.startPickerWithChosen(
                this,
                3,
                false,
                createImgs.toTypedArray()
            )
        }

        createImg2IV.setOnClickListener {
            HmageConfig.startPickerWithChosen(
                this,
                3,
                false,
                createImgs.toTypedArray()
            )
        }

        createImg3IV.setOnClickListener {
            HmageConfig.startPickerWithChosen(
                this,
                3,
                false,
                createImgs.toTypedArray()
            )
        }

        // Only changes the submit button's background; the button stays clickable, so the real
        // check is the position test in the submit handler.
        createReasonS.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View,
                position: Int,
                id: Long
            ) {
                if (position > 0) {
                    submitTV.setBackgroundResource(R.drawable.round_blue_bg)
                } else {
                    submitTV.setBackgroundResource(R.drawable.round_gray_bg)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
                submitTV.setBackgroundResource(R.drawable.round_gray_bg)
            }
        }

        submitTV.setOnClickListener {
            // The position is read at click time rather than cached from the listener, so it
            // always reflects the spinner's current state.
            val reasonIndex = createReasonS.selectedItemPosition
            val descString = createDescET.text.toString()

            if (reasonIndex == 0) {
                DialogUtils.showToast(this, "请选择一个举报原因")
                return@setOnClickListener
            }

            val loadingDialog = DialogUtils.showLoadingDialog(this, "正在提交")

            // Every chosen path is compressed first; a null result aborts before any network call
            // and closes the loading dialog.
            ImageUtils.compress(
                this,
                createImgs.map { it.path }.toTypedArray(),
                { files ->
                    if (files == null) {
                        loadingDialog.dismiss()
                        DialogUtils.showAlertDialog(
                            this@ReportActivity,
                            "图片处理失败",
                            null,
                            "确认",
                            null,
                            { }
                        )
                        return@compress
                    }

                    // Server reason codes are spinner positions shifted down by one to skip the
                    // placeholder, so position 1 sends reason_type 0 and the last of the seven
                    // entries sends 5.
                    ApiClient.postForm(
                        this@ReportActivity,
                        "/report",
                        listOf(
                            Pair("description", descString),
                            Pair("reason_type", reasonIndex - 1),
                            Pair("target_id", report!!.id),
                            Pair("target_type", getTargetType())
                        ),
                        files.map {
                            // Each compressed file becomes its own part under the same field name,
                            // so several images travel as one array field.
                            FileDataPart(it, name = "images[]")
                        }.toMutableList(),
                        {
                            loadingDialog.dismiss()
                            titleTV.text = "举报结果"
                            resultContentTV.text =
                                "感谢您对净化赞我生态的贡献\n\n我们会在具体结果确定后通知您"
                            // On success the form is swapped for the result panel instead of
                            // closing, and the done button then finishes the activity.
                            createCL.visibility = View.GONE
                            resultCL.visibility = View.VISIBLE
                        },
                        { e ->
                            loadingDialog.dismiss()
                            // A non-empty message from the error pair is shown as is; otherwise
                            // the code in the first element goes to handleErrorCode, and a generic
                            // toast appears only when that returns false.
                            if (e.second.isNotEmpty()) {
                                DialogUtils.showToast(this@ReportActivity, e.second)
                            } else if (!DialogUtils.handleErrorCode(this@ReportActivity, e.first)) {
                                DialogUtils.showToast(this@ReportActivity, "提交失败：${e.first}")
                            }
                        }
                    )
                }
            )
        }

        resultDoneTV.setOnClickListener { finish() }
    }

    /**
     * Runs two independent steps: the status request, whose callbacks choose between form and
     * result panel, and a direct fill of the preview card for the reported target.
     */
    private fun bindReport() {
        /* check report */
        ApiClient.getJson(
            this,
            "/report?target_type=${getTargetType()}&target_id=${report!!.id}",
            {
                // Success means no report exists yet, so the form is shown.
                createCL.visibility = View.VISIBLE
                resultCL.visibility = View.GONE
            },
            { e ->
                if (e.second.isNotEmpty()) {
                    // An error carrying a message is shown as the result text, with the form
                    // hidden.
                    createCL.visibility = View.GONE
                    resultCL.visibility = View.VISIBLE

                    titleTV.text = "举报结果"
                    resultContentTV.text = e.second
                } else {
                    // An error without a message closes the screen, after a toast unless
                    // handleErrorCode dealt with it.
                    if (!DialogUtils.handleErrorCode(this, e.first)) {
                        DialogUtils.showToast(this, "加载失败：${e.first}")
                    }
                    finish()
                }
            }
        )

        // Comment and reply flags take precedence over type, so a reply on an article still gets
        // the comment card.
        if (report!!.is_reply || report!!.is_comment) {
            articleCL.visibility = View.GONE
            postCL.visibility = View.GONE
            commentCL.visibility = View.VISIBLE

            ImageUtils.loadImage(this, commentAvatarIV, report!!.avatar, -1)
            commentNameTV.text = report!!.name
            commentTimeTV.text = CommonUtils.formatRelativeTime(report!!.created_at)
            commentContentTV.text = report!!.content
        } else if (report!!.type == ZanmsgRepostSource.ARTICLE.type) {
            articleCL.visibility = View.VISIBLE
            postCL.visibility = View.GONE
            commentCL.visibility = View.GONE

            articleTitleTV.text = report!!.title
            articleTimeTV.text = CommonUtils.formatRelativeTime(report!!.created_at)

            ImageUtils.loadImage(this, articleCoverIV, report!!.image)
        } else if (report!!.type == ZanmsgRepostSource.ZANMSG.type) {
            articleCL.visibility = View.GONE
            postCL.visibility = View.VISIBLE
            commentCL.visibility = View.GONE

            postTimeTV.text = CommonUtils.formatRelativeTime(report!!.created_at)
            postContentTV.text = report!!.content

            // The cover frame appears only with at least one image; for example an image_count of
            // 4 shows "+4" over the single loaded cover.
            if (report!!.image_count > 0) {
                postCoverFL.visibility = View.VISIBLE
                postCoverCountTV.text = "+${report!!.image_count}"
                ImageUtils.loadImage(this, postCoverImageIV, report!!.image)
            } else {
                postCoverFL.visibility = View.GONE
            }
        }
    }

    private fun updateImagePreviews() {
        // Fills slots left to right and shows the add button in the rest; a size above 3 matches
        // no branch and leaves the previews as they were.
        when (createImgs.size) {
            0 -> {
                ImageUtils.loadImage(this, createImg1IV, R.drawable.add_image_button)
                ImageUtils.loadImage(this, createImg2IV, R.drawable.add_image_button)
                ImageUtils.loadImage(this, createImg3IV, R.drawable.add_image_button)
            }
            1 -> {
                ImageUtils.loadImage(this, createImg1IV, createImgs[0].path)
                ImageUtils.loadImage(this, createImg2IV, R.drawable.add_image_button)
                ImageUtils.loadImage(this, createImg3IV, R.drawable.add_image_button)
            }
            2 -> {
                ImageUtils.loadImage(this, createImg1IV, createImgs[0].path)
                ImageUtils.loadImage(this, createImg2IV, createImgs[1].path)
                ImageUtils.loadImage(this, createImg3IV, R.drawable.add_image_button)
            }
            3 -> {
                ImageUtils.loadImage(this, createImg1IV, createImgs[0].path)
                ImageUtils.loadImage(this, createImg2IV, createImgs[1].path)
                ImageUtils.loadImage(this, createImg3IV, createImgs[2].path)
            }
        }
    }

    /**
     * Turns the flags and type into the target_type used by both requests: a comment on ZANMSG or
     * ARTICLE gives 2, a comment on anything else 3, replies likewise give 4 or 5, and plain
     * content passes its type through.
     */
    private fun getTargetType(): Int = report!!.run {
        if (is_comment) {
            if (type == ZanmsgRepostSource.ZANMSG.type || type == ZanmsgRepostSource.ARTICLE.type) {
                2
            } else {
                3
            }
        } else if (is_reply) {
            if (type == ZanmsgRepostSource.ZANMSG.type || type == ZanmsgRepostSource.ARTICLE.type) {
                4
            } else {
                5
            }
        } else {
            type
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled or failed result leaves createImgs and the previews as they were.
        if (resultCode != RESULT_OK) {
            return
        }

        when (requestCode) {
            // Only request code 30927 is handled; any other code returns without changes.
            30927 -> {
                // A missing "chosen" extra becomes an empty list, which resets all three slots to
                // the add button.
                createImgs =
                    data?.getParcelableArrayListExtra<Hmage>("chosen") ?: ArrayList()
                updateImagePreviews()
            }

            else -> return
        }
    }

    /* livecycles */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report)

        report = intent.getParcelableExtra(
            "payload"
        )

        // A null payload and a zero id both fall to 0L here, so one check guards every later
        // report!!.
        if ((report?.id ?: 0L) == 0L) {

            DialogUtils.showToast(this, "数据出错")
            finish()
            return
        }

        // Order matters: views first, then bindReport, which reads them and the report, then the
        // listeners that act on both.
        initViews()
        bindReport()
        setListeners()
    }
}
