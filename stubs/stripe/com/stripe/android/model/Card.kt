/*
 * Stand-in for the Stripe card-payment SDK (a billing service, not rebuilt here): only the members
 * this app calls. A card's entered values, and the token that stands for it.
 */
package com.stripe.android.model

class Card private constructor(val number: String, val expMonth: Int, val expYear: Int, val cvc: String) {
    companion object {
        fun create(number: String, expMonth: Int, expYear: Int, cvc: String) = Card(number, expMonth, expYear, cvc)
    }
}

class Token(val id: String)
