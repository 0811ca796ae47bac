package com.example.stroymat.DiscountCard

data class BonusRequest(
    val points: String?
)
