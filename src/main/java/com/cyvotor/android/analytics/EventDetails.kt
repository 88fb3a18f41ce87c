/*
 * Builds one analytics event through chained with* calls, each of which changes and returns the
 * same instance. The event collects string-keyed properties, numeric metrics, an optional user id
 * and a name that starts as eventName's name. Backends read the result through the getters or the
 * public fields.
 */
package com.cyvotor.android.analytics

class EventDetails(val eventName: EventName) {
    /**
     * Keys are unique, so setting the same key again replaces its earlier value.
     */
    var properties: HashMap<String, Any> = HashMap()
    var eventMetricsList = ArrayList<EventMetric>()
    var formattedName = true
    var name: String
    var userId: String? = null
        private set

    fun withOverrideName(name: String): EventDetails {
        this.name = name
        return this
    }

    fun withProperty(property: EventProperty): EventDetails {
        // A null value throws here, whereas withProperties skips it.
        properties[property.key] = property.value!!
        return this
    }

    fun withFormattedName(value: Boolean): EventDetails {
        formattedName = value
        return this
    }

    fun withProperties(properties: List<EventProperty?>): EventDetails {
        for (property in properties) {
            // Null entries and entries with a null value are both skipped, so a list of [null, p]
            // adds only p.
            if (property?.value != null) {
                this.properties[property.key] = property.value!!
            }
        }
        return this
    }

    fun withMetric(eventMetric: EventMetric): EventDetails {
        eventMetricsList.add(eventMetric)
        return this
    }

    fun getEventMetricsList(): List<EventMetric> {
        return eventMetricsList
    }

    fun withUserId(userId: String): EventDetails {
        this.userId = userId
        return this
    }

    fun getProperties(): Map<String, Any> {
        return properties
    }

    override fun toString(): String {
        val stringBuilder = StringBuilder()
        stringBuilder.append(String.format("EventName=%s", eventName))
        for (metric in eventMetricsList) {
            stringBuilder.append(",")
            stringBuilder.append(String.format("eventMetric=%s value=%s", metric.name, metric.value))
        }
        // HashMap iteration has no fixed order, so the property pairs can appear in any sequence
        // after the metrics.
        for ((key, value) in properties.entries) {
            stringBuilder.append(",")
            stringBuilder.append(String.format("property=%s value=%s", key, value))
        }
        return stringBuilder.toString()
    }

    /**
     * This runs after the property initializers, so name holds eventName's name until
     * withOverrideName replaces it.
     */
    init {
        name = eventName.name
    }
}
