// Device stand-in: the phone's SMS system service ("isms"), which Robolectric does not have.
package com.sms.gateway.stubs

import android.os.Binder
import com.android.internal.telephony.ISms
import org.robolectric.shadows.ShadowServiceManager
import java.lang.reflect.Array
import java.lang.reflect.Proxy

/**
 * Registers an ISms whose every call answers its return type's default, so that SmsManager runs
 * its own code (divideMessage splits long texts itself) and ShadowSmsManager records each send.
 */
object PhoneSmsService {
    fun install() {
        val binder = Binder()
        // No call sends anything, unlike the phone's real isms service.
        val sms = Proxy.newProxyInstance(ISms::class.java.classLoader, arrayOf(ISms::class.java)) { _, method, _ ->
            val type = method.returnType
            when {
                method.name == "asBinder" -> binder
                type.isPrimitive && type != Void.TYPE -> Array.get(Array.newInstance(type, 1), 0)
                else -> null
            }
        } as ISms
        ShadowServiceManager.addBinderService("isms", ISms::class.java, sms)
    }
}
