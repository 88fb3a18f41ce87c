// Stand-in for the Firebase Performance KTX extension (com.google.firebase.perf.ktx): the
// FirebasePerformance instance as a property of com.google.firebase.ktx.Firebase.
package com.google.firebase.perf.ktx

import com.google.firebase.ktx.Firebase
import com.google.firebase.perf.FirebasePerformance

val Firebase.performance: FirebasePerformance
    get() = FirebasePerformance.getInstance()
