/*
 * Consumer that asks the presenter to add the session to the calendar only when it receives true.
 * A false value does nothing.
 */
package com.cyvotor.android.activity.presenter

import com.cyvotor.android.api.model.TimeSlot
import io.reactivex.rxjava3.functions.Consumer

internal class SetupAddCalendarCancelSessionConsumer(
    private val presenter: DescriptionBlocksAdapterPresenter,
    private val session: TimeSlot
) : Consumer<Boolean> {
    override fun accept(hasApprovedCancel: Boolean) {
        if (hasApprovedCancel) {
            presenter.addEventToCalendar(session)
        }
    }
}
