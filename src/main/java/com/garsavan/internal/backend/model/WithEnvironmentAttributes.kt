/*
 * Returns a copy of any event with its environment attributes replaced, by sending each event
 * subclass to its own data-class copy.
 */
package com.garsavan.internal.backend.model

/**
 * The when is exhaustive because BaseEvent is sealed, so a new event subclass fails to compile
 * until it gets a branch here; each branch keeps every other field unchanged.
 */
internal fun BaseEvent.withEnvironmentAttributes(environmentAttributes: EnvironmentAttributes): BaseEvent = when (this) {
    is SdkInitializeAttemptEvent -> copy(environmentAttributes = environmentAttributes)
    is SdkInitializeCompletedEvent -> copy(environmentAttributes = environmentAttributes)
    is SdkInitializeFailedEvent -> copy(environmentAttributes = environmentAttributes)
    is CoreEvent -> copy(environmentAttributes = environmentAttributes)
    is StateUpdateEvent -> copy(environmentAttributes = environmentAttributes)
    is BidResponseEvent -> copy(environmentAttributes = environmentAttributes)
    is AdClickedEvent -> copy(environmentAttributes = environmentAttributes)
    is AdHiddenEvent -> copy(environmentAttributes = environmentAttributes)
    is AdShowFailedEvent -> copy(environmentAttributes = environmentAttributes)
    is EstimatedAdRevenueEvent -> copy(environmentAttributes = environmentAttributes)
    is SequentialCallDueToInitializationErrorEvent -> copy(environmentAttributes = environmentAttributes)
}
