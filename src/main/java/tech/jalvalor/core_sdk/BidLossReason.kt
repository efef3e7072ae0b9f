package tech.jalvalor.core_sdk

/**
 * Why a bid that won a slot was not shown, as told to the bidder's loss notice.
 */
enum class BidLossReason { LostToHigherBid }
