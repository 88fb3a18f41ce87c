/*
 * Names six login variants: username, magic link and password flows split by community count, plus
 * community switching.
 */
package com.cyvotor.android.login

enum class LoginType {
    MULTI_TENANT_USERNAME,
    MULTI_TENANT_MAGIC_LINK,
    MULTI_TENANT_MAGIC_LINK_MULTIPLE_COMMUNITIES,
    MULTI_TENANT_PASSWORD_MULTIPLE_COMMUNITIES,
    MULTI_TENANT_PASSWORD_ONE_COMMUNITY,
    SELECT_COMMUNITY_TO_SWITCH
}
