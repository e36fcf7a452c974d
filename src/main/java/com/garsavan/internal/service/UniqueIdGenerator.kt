/*
 * Each invocation returns a new random UUID string.
 */
package com.garsavan.internal.service

import java.util.UUID

class UniqueIdGenerator {
    operator fun invoke(): String = UUID.randomUUID().toString()
}
