/*
 * Collects topics, user, labels, categories, footer pages, a survey, agreement text and display
 * flags. Two computed flags translate actionRequired into yes or no checks.
 */
package com.cyvotor.android.api.model

import java.util.ArrayList

class PostLogin {

    var topics: List<Topic>? = null
    var loggedinUser: User? = null
    var labels: LabelsBean? = null
    var contentCategories: List<CategoryDetail>? = null

    var footerPages: ArrayList<FooterPageBean>? = null

    var requiredSurvey: Survey? = null

    var gdprAgreement: String? = null

    var actionRequired: ActionRequired? = null

    /**
     * Nullable although it starts at 0, so callers must handle null.
     */
    var announcementsCount: Int? = 0

    var hidePeopleIcon: Boolean = false
    var hideTopicsIcon: Boolean = false
    var hidePoweredBy: Boolean = false

    /**
     * Null means unset and is distinct from false.
     */
    var hideCardIcons: Boolean? = null

    // Derived from actionRequired; the stored value is never read
    var needsToAgreeOnGPDR: Boolean = false
        get() = actionRequired != null && actionRequired == ActionRequired.GDPR_AGREEMENT

    /**
     * True only when actionRequired is ACCOUNT_QUESTIONS, and false when it is null, so at most
     * one of the two computed flags is true.
     */
    var needsAccountQuestions: Boolean = false
        get() = actionRequired != null && actionRequired == ActionRequired.ACCOUNT_QUESTIONS
}
