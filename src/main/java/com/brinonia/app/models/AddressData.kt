package com.brinonia.app.models

/**
 * Pairs an address string with an Asset, defaulting to an empty address and a default Asset.
 */
data class AddressData(val address: String = "", val currency: Asset = Asset())
