/*
 * Wraps one process-wide Otto Bus and keeps its own list of registered objects so that register
 * and unregister can skip repeats. Registering, unregistering and posting are handed to
 * MainLooper.runOnMainThread, so the bus is touched on the main thread whatever thread the caller
 * uses. The tracking list is checked on the caller's thread but changed inside the posted block.
 */
package com.cyvotor.android.helper

import com.squareup.otto.Bus

class BusProvider {
    companion object {
        private val TAG = "BusProvider"

        private val instance: Bus = Bus()

        /**
         * Membership is tested with contains and remove, so objects are matched by equals.
         */
        private val registeredObjects = ArrayList<Any>()

        fun getInstance(): Bus {
            return instance
        }

        fun register(obj: Any): Any {
            //if class is already in registeredObjects ArrayList...do not re-register
            if (!registeredObjects.contains(obj)) {
                Logger.i(TAG, "register() registered objects: " + registeredObjects.toString())

                MainLooper.runOnMainThread {
                    try {
                        // The object is tracked only after the bus accepts it, so a failed
                        // register leaves it out of the list and a later call will try again.
                        instance.register(obj)
                        registeredObjects.add(obj)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }//post to main thread
            }

            // Returns the object it was given, so a call can be chained.
            return obj
        }

        fun unregister(obj: Any) {
            //if class is in registeredObjects ArrayList...unregister
            if (registeredObjects.contains(obj)) {
                Logger.i(TAG, "unregister() registered object: " + registeredObjects.toString())

                MainLooper.runOnMainThread {
                    try {
                        // If Otto throws IllegalArgumentException here, the removal below is
                        // skipped and the object stays tracked.
                        instance.unregister(obj)
                        registeredObjects.remove(obj)
                    } catch (e: IllegalArgumentException) {
                        e.printStackTrace()
                    }
                }//post to main thread
            }
        }

        fun clearObjects(objects: List<Any>) {
            for (obj in objects)
                // Only drops the objects from the tracking list; their registration on the bus
                // itself is left as it is.
                registeredObjects.remove(obj)
        }

        fun clearObjects() {
            try {
                for (obj in registeredObjects)
                    // Each tracked object goes through unregister; an exception from the loop is
                    // logged and ends the loop.
                    unregister(obj)
            } catch (e: Exception) {
                Logger.e(TAG, e)
            }
        }

        fun post(event: Any) {
            val info = String.format("Posting event: %s", event.toString())
            Logger.i(TAG, info)

            MainLooper.runOnMainThread {
                try {
                    // Exceptions from the bus during delivery are caught and printed, so they do
                    // not propagate out of the posted block.
                    instance.post(event)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }//post to main thread
        }
    }
}
