/*
 * Gson-read answer of the bonus call; points arrive as text and may be null.
 */
package com.example.stroymat.DiscountCard

data class BonusResponse(
    val points: String?
)
