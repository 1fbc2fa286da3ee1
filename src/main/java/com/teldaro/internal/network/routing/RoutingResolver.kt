/*
 * Chooses the index of the next question after an answer.
 */
package com.teldaro.internal.network.routing

import com.teldaro.internal.network.responses.RoutingOption

/**
 * Example: at index 2 with the option yes to 5, "yes" gives 5, "no" gives 3, and a list ["no",
 * "yes"] gives 5.
 */
internal object RoutingResolver {
    /**
     * The first routing option that the answer matches gives the next index; without one the
     * survey goes on in order.
     */
    fun resolveRoute(index: Int, routingOptions: List<RoutingOption>?, answer: Any): Int =
            routingOptions?.firstOrNull { option ->
                if (answer is List<*>) option.answer in answer else option.answer == answer.toString()
            }?.next ?: (index + 1)
}
