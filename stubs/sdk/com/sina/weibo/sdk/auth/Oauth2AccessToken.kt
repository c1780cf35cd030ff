// Stand-in for the Sina Weibo SDK's com.sina.weibo.sdk.auth.Oauth2AccessToken: a Weibo sign-in's token and user id.
package com.sina.weibo.sdk.auth

class Oauth2AccessToken {
    var token = ""
    var uid = ""
}
