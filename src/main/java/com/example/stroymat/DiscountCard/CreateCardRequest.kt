/*
 * JSON body of the card-creation call: the phone number and the owner's name.
 */
package com.example.stroymat.DiscountCard

data class CreateCardRequest(
    val phoneNumber: String,
    val ownerName: String
)
