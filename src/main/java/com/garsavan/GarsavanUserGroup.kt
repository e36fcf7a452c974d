package com.garsavan

/**
 * HOLDOUT users load the app's own ad units, TRIAL users the server strategy.
 */
enum class GarsavanUserGroup {
    HOLDOUT,
    TRIAL,
}
