/*
 * Stand-in for the Stripe card-payment SDK (a billing service, not rebuilt here): only the members
 * this app calls. It answers unpaid: createToken reports an error unless a test's own call
 * has set aprobarPagos, and then it hands back a token made from the card. It never reaches a network.
 */
package com.stripe.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.stripe.android.model.Card
import com.stripe.android.model.Token

class Stripe(context: Context, val publishableKey: String) {
    companion object {
        /** Only a test sets this; every start leaves payments unpaid. */
        @Volatile
        var aprobarPagos = false
    }

    fun createToken(card: Card, idempotencyKey: String?, callback: ApiResultCallback<Token>) {
        val aprobado = aprobarPagos
        Handler(Looper.getMainLooper()).post {
            if (aprobado) callback.onSuccess(Token("tok_" + card.number.filter { it.isDigit() }.takeLast(4) + "_" + idempotencyKey.hashCode().toUInt()))
            else callback.onError(IllegalStateException("El pago no fue aprobado"))
        }
    }
}

interface ApiResultCallback<ResultType> {
    fun onSuccess(result: ResultType)
    fun onError(e: Exception)
}

class PaymentConfiguration private constructor(val publishableKey: String) {
    companion object {
        private var instancia: PaymentConfiguration? = null

        fun init(context: Context, publishableKey: String) {
            instancia = PaymentConfiguration(publishableKey)
        }

        fun getInstance(context: Context): PaymentConfiguration =
            instancia ?: throw IllegalStateException("PaymentConfiguration was not initialized")
    }
}
