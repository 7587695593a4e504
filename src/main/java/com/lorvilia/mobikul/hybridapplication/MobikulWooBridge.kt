package com.lorvilia.mobikul.hybridapplication

/** The JavaScript bridge that MainActivity hands to its pages as "MobikulWooHybrid". */
class MobikulWooBridge(private val activity: MainActivity)
