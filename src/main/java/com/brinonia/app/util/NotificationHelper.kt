/*
 * Builds and posts two kinds of notifications from one shared object: a foreground progress
 * notification for a service, and general alerts. Each kind keeps one builder that is created on
 * first use and then reused and changed on every call, so anything one call sets stays on the
 * builder for the next call unless it is overwritten. On Android O and later, each builder is
 * bound to a channel that createChannel makes when the builder is first created. Earlier versions
 * use the constructor without a channel. General alerts get an id that the caller passes in or
 * that is counted up from the last one.
 */
package com.brinonia.app.util

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.content.res.ResourcesCompat

import com.brinonia.app.R
import com.brinonia.app.services.DownloadService

object NotificationHelper {

    /**
     * [android.support.v4.app.NotificationCompat.Builder]
     */
    private var commonBuilder: NotificationCompat.Builder? = null
    /**
     * Builder for the progress notification, created on the first showProgress call with that
     * call's service as its context.
     */
    private var progressBuilder:NotificationCompat.Builder? = null
    /**
     * Last id used by showNotification, shared by all callers, so an explicit id also moves the
     * counter that later calls count on from.
     */
    private var notificationId = 0


    private fun createProgressBuilder(context: Context):NotificationCompat.Builder{
        val builder: NotificationCompat.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = createChannel(context, "progress_update", "更新进度", "EDS更新进度提示")
            NotificationCompat.Builder(context, channelId)
        } else {
            NotificationCompat.Builder(context)
        }

        // 取消
        val intent = Intent(context, DownloadService::class.java).apply {
            putExtra("action","cancel")

        }
        // Request code 0 and no flags: the cancel button starts DownloadService with the "action"
        // extra set to "cancel".
        val pendingIntent = PendingIntent.getService(context,0,intent,0)
        val cancelAction = NotificationCompat.Action.Builder(R.mipmap.ic_launcher,"Cancel",pendingIntent)
        builder.addAction(cancelAction.build())

        // 图标
        val largeIcon = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_logo)
        builder.setLargeIcon(largeIcon)
        builder.setSmallIcon(R.mipmap.ic_logo)

        return builder
    }
    /**
     * Posts or updates the progress notification and keeps the service in the foreground; the
     * fixed id 895 means every call replaces the same notification.
     */
    fun showProgress(service: Service, title:String,progress:Int){

        if (progressBuilder == null){
            progressBuilder = createProgressBuilder(service)
        }
        progressBuilder?.setWhen(System.currentTimeMillis())

        progressBuilder?.setContentTitle(title)
        progressBuilder?.setContentText("$progress%")
        // Both 0 and 100 show a moving indeterminate bar instead of an empty or full one; 45 gives
        // a bar filled to 45 of 100 with the text "45%".
        val indeterminate = (progress == 0 || progress == 100)
        progressBuilder?.setProgress(100,progress,indeterminate)
        service.startForeground(895,progressBuilder?.build())
    }

    /**
     * @param context
     * @param title required
     * @param content required
     * @param intent pendingIntent to launch activity
     * @param id notification id, default to be auto-increased
     * @return notification id,this can used for removing the notification
     */
    fun showNotification(context: Context, title:String, content:String, intent:PendingIntent? = null,id:Int?=null):Int{

        // An explicit id is used as given; otherwise the previous id plus one is used, so 7
        // becomes 8.
        notificationId = id ?: (notificationId + 1)

        // Keeps the id below 987654321: counting up from 987654320 gives 987654321, which wraps to
        // 0.
        notificationId %= 987654321


        if (commonBuilder == null){
            commonBuilder = createCommonBuilder(context)
        }
        commonBuilder?.setWhen(System.currentTimeMillis())
        commonBuilder?.setContentTitle(title)
        // Empty content clears the text left from the previous notification on the shared builder.
        if (content.isNotEmpty()){
            commonBuilder?.setContentText(content)
        } else {
            commonBuilder?.setContentText(null)
        }
        // When no intent is passed this sets null, which clears any intent an earlier call left on
        // the shared builder.
        commonBuilder?.setFullScreenIntent(intent,true)
        val notification = commonBuilder?.build()
        // commonBuilder was assigned just above if it was null, so the non-null assertion holds
        // here.
        NotificationManagerCompat.from(context).notify(notificationId,notification!!)

        return notificationId
    }

    private fun createCommonBuilder(context: Context):NotificationCompat.Builder {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = createChannel(context, "common", "普通消息", "EDS一般性通知")
            NotificationCompat.Builder(context, channel)
        } else {
            NotificationCompat.Builder(context)
        }
        // Max priority and auto-cancel are set once here and then apply to every general alert
        // built from this reused builder.
        builder.setPriority(NotificationCompat.PRIORITY_MAX)
        val largeIcon = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_logo)
        builder.setLargeIcon(largeIcon)
        builder.setSmallIcon(R.mipmap.ic_logo)
        builder.setAutoCancel(true)
        builder.build()
        return builder
    }

    /**
     * 创建通知渠道，返回渠道 id
     */
    @SuppressLint("NewApi")
    private fun createChannel(context: Context,id:String,name:String,description:String):String{
        // Both callers reach this only when SDK_INT is at least O, which the NewApi suppression
        // relies on.
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        val importance = NotificationManager.IMPORTANCE_HIGH
        val mChannel = NotificationChannel(id,name,importance)
        if (description.isNotEmpty()){
            mChannel.description = description
        }
        mChannel.lightColor = ResourcesCompat.getColor(context.resources,R.color.colorPrimary,null)
        notificationManager.createNotificationChannel(mChannel)
        // Returns the id it was given, so callers can pass it straight to the Builder constructor.
        return id
    }
}
