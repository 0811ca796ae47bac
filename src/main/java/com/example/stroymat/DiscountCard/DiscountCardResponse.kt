/*
 * Answer of the card check: whether a card exists for the number, and its owner.
 */
package com.example.stroymat.DiscountCard

data class DiscountCardResponse(
    val exists: Boolean,
    val owner: String?
)
