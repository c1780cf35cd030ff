// Stand-in for the Tencent QQ SDK's com.tencent.tauth.UiError, the error handed to IUiListener.onError.
package com.tencent.tauth

class UiError(val errorCode: Int, val errorMessage: String?, val errorDetail: String?)
